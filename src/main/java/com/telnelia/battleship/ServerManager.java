/*
 * Keeps the game's network link: a TCP connection to the server and a UDP socket bound to the same
 * local address and port, used for server traffic and for direct traffic with the opponent.
 * connect opens both sockets and starts two ConnectedThread readers, and each ConnectedThread
 * constructor replaces the PingThread that resends unanswered messages and sends keep-alives.
 * SendMessage wraps text in a frame made of a start char 1, a 4-digit length, the message's own
 * number, the number it answers, a target flag and an end char 2. Messages that await an answer
 * are held in per-destination queues until a matching answer comes back. Each received frame is
 * handled on its own thread by the private ReadMessage(String), which acknowledges it, drops
 * repeats through lastCommands and updates shared game state in Variables, MainActivity and
 * Dialogs. Stop closes everything and empties the queues, and the reader and ping loops end once
 * STATE leaves STATE_CONNECTED.
 */
package com.telnelia.battleship;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

public class ServerManager {

	/**
	 * Stop closes it and sets it to null; the TCP branch of ReadMessage synchronizes on it while
	 * reading a header and while reading a body.
	 */
	private InputStream imputSocket = null; // входной поток с сервера
	private DataOutputStream outToServer = null; // выходной поток к серверу
	/**
	 * Created in connect on the TCP socket's local port and address; Send, the resend code in
	 * PingThread and the UDP reader all share it, and Stop closes it.
	 */
	private DatagramSocket socketUDP = null; // UDP сокет, который привязан к
												// TCP
	// состояния соединения
	public int STATE = STATE_NONE;
	public final static int STATE_NONE = 0; // Нет соединения
	public final static int STATE_CONNECTING = 1; // Подключаемся
	public final static int STATE_CONNECTED = 2; // Соединение установлено

	/**
	 * Milliseconds left before PingThread sends "IAmHere" to the server; every TCP Send resets it,
	 * and PingThread lowers it by 1000 per tick.
	 */
	private int NextPingServer = 0; // до ближайшего пинка
	/**
	 * Milliseconds left before PingThread sends "IAmHere!" to the opponent; SendMessage resets it
	 * on any send not addressed to the server, so regular traffic takes the place of the
	 * keep-alive.
	 */
	private int NextPingEnemy = 0; // до ближайшего пинка соперника
	/**
	 * Incremented before each use and reset to 400 once it passes 900, so numbers run 401 to 900
	 * and then start again at 400: 900 becomes 901, which wraps to 400. All of them are above 300,
	 * which ReadMessage uses to route an "Ok": numbers up to 300 are answered to the server,
	 * higher ones to the opponent.
	 */
	private int LastMessageNumber = 400; // номер последнего посланного
											// сообщения(оно д.б. уникальным для
											// ответа)

	// список посланных(но не доставленных)
	protected ArrayList<Message> notSendMessagesToClient = new ArrayList<Message>();
	/**
	 * Together with the client list above, these are per-destination FIFO queues: the head is the
	 * numbered message awaiting its "Ok", and later messages wait behind it so sends stay in
	 * order. Each list is guarded by synchronizing on itself; PingThread resends the head, and the
	 * answer handler in ReadMessage releases the messages behind it.
	 */
	protected ArrayList<Message> notSendMessagesToServer = new ArrayList<Message>();
	/**
	 * Answer numbers of recently handled messages, built with 15 passed to QueueInt; a frame whose
	 * number is found here is acknowledged again but not handled twice, which matters because UDP
	 * frames go out two or three times and unanswered ones are resent.
	 */
	public QueueInt lastCommands = new QueueInt(15);

	/**
	 * Marks an enemy address as not yet known; the code tests it with == and !=, so only this very
	 * instance counts as unset, not another InetSocketAddress with the same value.
	 */
	protected final InetSocketAddress nullSocket = new InetSocketAddress(
			"0.0.0.0", 1234);

	/**
	 * The "Run" handler sets the external address from the server's message and resets the
	 * internal one to nullSocket; the internal one is later filled from the opponent's
	 * "MyLocalSocket" message.
	 */
	protected InetSocketAddress UDP_Enemy_External_Address = nullSocket;
	protected InetSocketAddress UDP_Enemy_Internal_Address = nullSocket;

	/**
	 * Set when an "OkHello_U" or "OkHello_E" reply proves the external or internal UDP path works;
	 * both are reset at the start of each handshake in the "Run" handler.
	 */
	protected boolean HELLO_UDP_EXTERNAL_RECEIVED = false;
	protected boolean HELLO_UDP_INTERNAL_RECEIVED = false;

	/**
	 * Message.ADDRESS_* value used for all traffic to the opponent: TCP_CLIENT (over the server
	 * connection) when a handshake starts, then switched to a UDP address once a hello on that
	 * path is answered; a confirmed internal path always takes over from the external one.
	 */
	protected int ADDRESS_ENEMY; // определяет куда посылать сообщения сопернику

	/**
	 * -1 means no tie-break value is active, and the "AreYouReady" handler then ignores the
	 * message; otherwise a value in [0, Integer.MAX_VALUE) sent as ten digits and compared with
	 * the opponent's to decide who moves first.
	 */
	public int myRandom = -1;
	/**
	 * Rounds left in the hello loop of the "Run" handler: set to 10 by "Run" and by
	 * "MyLocalSocket", and to -1 by "OkHello_E", which ends the loop.
	 */
	private int HelloSend = -1;

	public boolean UDP_OK = false;

	/**
	 * Set by Stop and cleared by a successful connect; SendMessage, Send and ChangeServerGametype
	 * return early while it is set, and "Disconnect" is ignored.
	 */
	public boolean Quiting = false;

	/**
	 * True from the start of a handshake in "Run" until it completes or the opponent leaves; the
	 * Hello, OkHello, AreYouReady, IAmReady, IAmTooReady and MyLocalSocket handlers act only while
	 * it is true, and clearing it also ends the hello loop.
	 */
	public boolean ConnectingToEnemy = false;

	/**
	 * "EndOfConnection" is acted on only while this is false, and handling it sets it back to
	 * true, so repeated copies of that message take effect once.
	 */
	protected boolean EndOfConnectionReceived = true;

	/**
	 * Set once this side has answered "AreYouReady" with "IAmReady" and reset when a handshake
	 * starts; an incoming "IAmReady" completes the handshake only after that.
	 */
	private boolean IAmReady = false;

	/**
	 * Reader threads for the TCP stream and the UDP socket; both are created in connect and loop
	 * while STATE is STATE_CONNECTED.
	 */
	private ConnectedThread mConnectedThreadTCP;
	private ConnectedThread mConnectedThreadUDP;

	/**
	 * Replaced each time a ConnectedThread is constructed; the previous instance is told to stop
	 * through its Started flag.
	 */
	private PingThread mPingThread;

	/**
	 * Used only for runOnUiThread calls in the EndGame handler; other UI posts go through
	 * MainActivity.activity.
	 */
	private Activity activity;

	/**
	 * Milliseconds elapsed since connect started, counted up in 50 ms steps by a helper thread
	 * until it reaches Config.ConnectTimeout; connect compares it with that limit to choose
	 * between success and timeout.
	 */
	public int ConnectTimeout = 0;

	/**
	 * Its remote address is also accepted as a UDP source by isKnownUDPSource.
	 */
	private Socket socketTCP;

	// это для того, чтобы сообщения посылались последовательно всегда
	private Object sendThreadLocker = new Object();

	/**
	 * Filled from the server's "YourNumber" reply; the "Run" handler compares the opponent's IP
	 * with it to detect a shared public address.
	 */
	private String externalIPUDP; // IP, с которого пакеты приходят к серверу
	/**
	 * Kept as "ip:port/": the text after the '/' of the socket address string plus a trailing
	 * slash, so "/<ip>:40000" becomes "<ip>:40000/"; the opponent's MyLocalSocket handler finds
	 * the end of the port through that slash.
	 */
	private String localSocketUDP; // сокет, на котором мы слушаем

	/**
	 * Only stores the activity; no connection is made until connect.
	 */
	public ServerManager(Activity a) {
		activity = a;
	}

	// Подключение к серверу
	public void connect(String IPaddress, int TCPPort, int UDPPort)
			 {
		// Restarted for each attempt; the watchdog thread below counts up from here.
		ConnectTimeout = 0;
		try {

			// Set before anything can fail, so the catch block can tell a failed attempt from one
			// that something else has already reset to STATE_NONE.
			STATE = STATE_CONNECTING;

			// Android views may only be changed on the UI thread, so the title is set there before
			// the dialog is shown.
			MainActivity.activity.runOnUiThread(new Runnable() {
				public void run() {
					Dialogs.Dlg_ConnectingToServer.setTitle(R.string.Connecting);
				}
			});
			Dialogs.ShowDialog(Dialogs.Dlg_ConnectingToServer);
			// Watchdog that adds 50 to ConnectTimeout every 50 ms until it reaches
			// Config.ConnectTimeout. It cannot interrupt the blocking Socket constructor below;
			// only the later checks read the counter.
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (ConnectTimeout < Config.ConnectTimeout) {
						Functions.Sleep(50);
						ConnectTimeout += 50;
					}
				}
			}).start();

			// Blocks until the TCP connection is made, or throws, in which case the catch block
			// reports the failure.
			socketTCP = new Socket(IPaddress, TCPPort);
			while (!socketTCP.isConnected())
				Functions.Sleep(50);

			// Получаем входной и выходной потоки TCP сокета для взаимодействия
			// с
			// сервером
			imputSocket = socketTCP.getInputStream();
			outToServer = new DataOutputStream(socketTCP.getOutputStream());
			// The UDP socket takes the same local port and address as the TCP socket, so the
			// server sees both kinds of traffic coming from one local endpoint.
			socketUDP = new DatagramSocket(socketTCP.getLocalPort(),
					socketTCP.getLocalAddress());
			localSocketUDP = socketUDP.getLocalSocketAddress().toString();
			localSocketUDP = localSocketUDP.substring(localSocketUDP
					.indexOf('/') + 1) + "/";

			// This wait is bounded by the watchdog counter; if the limit has been reached, the
			// else branches below treat the attempt as failed.
			while (!socketTCP.isConnected() && ConnectTimeout < Config.ConnectTimeout)
				Functions.Sleep(50);
			if (ConnectTimeout < Config.ConnectTimeout) {

				// STATE must be STATE_CONNECTED before the threads start, because the reader and
				// ping loops run only while it holds.
				STATE = STATE_CONNECTED;
				Quiting = false;

				// Each ConnectedThread constructor also replaces the ping thread, so after these
				// two only the second PingThread keeps running.
				mConnectedThreadTCP = new ConnectedThread();
				mConnectedThreadTCP.TCP = true;
				mConnectedThreadTCP.start();

				mConnectedThreadUDP = new ConnectedThread();
				mConnectedThreadUDP.TCP = false;
				mConnectedThreadUDP.start();

				// CheckVersion goes out first and then the State_ message for the in-menu mode,
				// both over TCP in that order, because SendMessage sends one message at a time
				// under its lock.
				CheckVersion();

				ChangeServerGametype(Variables.SERVERGAMETYPE_INMENU, false);

				MainActivity.ChangeState(Variables.STATE_SERVER_MENU);

			} else if (ConnectTimeout != 20000) {

				// Timed out: a counter of exactly 20000 takes the last branch, which returns to
				// the main menu without the "server not found" dialog; any other value shows that
				// dialog when textures are loaded.
				Stop();

				if (Textures.Loaded) {
					Dialogs.DialogMessage(R.string.NoConnection,
							R.string.ServerNotFound);
					MainActivity.ChangeState(Variables.STATE_MAINMENU);
				}

			} else {
				Stop();
				MainActivity.ChangeState(Variables.STATE_MAINMENU);
			}
		} catch (Exception e) {

			// The dialog is shown only if STATE has not already been reset to STATE_NONE, for
			// example by Stop.
			if (Textures.Loaded && STATE != STATE_NONE) {
				Dialogs.DialogMessage(R.string.NoConnection,
						R.string.ServerNotFound);
				MainActivity.ChangeState(Variables.STATE_MAINMENU);
			}

			STATE = STATE_NONE;
			e.printStackTrace();
		}
	}

	// Остановка работы соединения
	public void Stop() {
		// Quiting is set first so that concurrent SendMessage and Send calls return early, and
		// STATE_NONE ends the reader and ping loops at their next check.
		Quiting = true;
		STATE = STATE_NONE;
		// Each close has its own try, so a failure on one still lets the others close.
		try {
			if (imputSocket != null)
				imputSocket.close();
		} catch (Exception e) {
		}
		try {
			if (outToServer != null)
				outToServer.close();
		} catch (Exception e) {
		}
		try {
			if (socketTCP != null)
				socketTCP.close();
		} catch (Exception e) {
		}
		try {
			if (socketUDP != null)
				socketUDP.close();
		} catch (Exception e) {
		}
		// Cleared so that a later connect builds fresh streams and sockets.
		imputSocket = null;
		outToServer = null;
		socketTCP = null;
		socketUDP = null;
		// The queues and the repeat list are emptied under the same locks that PingThread and the
		// answer handler use.
		synchronized (notSendMessagesToClient) {
			notSendMessagesToClient.clear();
		}
		synchronized (notSendMessagesToServer) {
			notSendMessagesToServer.clear();
		}
		synchronized (lastCommands) {
			lastCommands.clear();
		}
	}

	// Читаем сообщение из входного потока
	public void ReadMessage(final boolean TCP) {

		// TCP frames are read in two phases: first the 7-byte header, then the body whose length
		// the header gives. Both phases poll every 50 ms and give up once STATE leaves
		// STATE_CONNECTED.
		if (TCP) {
			// Seven bytes is exactly one header: char 1, '_', four length digits and '_'.
			byte[] infoByte = new byte[7];
			String startInfo = null;
			int size = 0;
			// находим начало сообщения - заголовок
			while (STATE == STATE_CONNECTED) {
				try {
					synchronized (imputSocket) {

						if (imputSocket.available() >= infoByte.length) {
							// в заголовку содержится информация о размере
							// сообщения
							imputSocket.read(infoByte);
							startInfo = new String(infoByte, 0, infoByte.length);
							// If char 1 is not first, the bytes before it are dropped and
							// startIndex more bytes are read to complete the header; seven bytes
							// without char 1 are discarded. Example: reading "ab", char 1, "_001"
							// gives startIndex 2, two more bytes "8_" complete it, and the digits
							// after char 1 and '_' parse as 18.
							int startIndex = startInfo
									.lastIndexOf(String.valueOf((char) 1));
							if (startIndex != -1) {
								if (startIndex != 0) {
									byte b[] = new byte[startIndex];
									imputSocket.read(b);
									startInfo += new String(b, 0, b.length);
								}
								// Takes the four digits between the '_' after char 1 and the final
								// character, which is checked to be '_' below.
								size = Integer.parseInt(startInfo.substring(
										startInfo.lastIndexOf(String.valueOf((char) 1)) + 2,
										startInfo.length() - 1));

								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}

			String end = null;
			while (STATE == STATE_CONNECTED) {
				try {
					synchronized (imputSocket) {

						// The body is read only once all of it is buffered, under the same lock.
						if (imputSocket.available() >= size) {

							// проверка на корректность данных
							end_check: {
								end = startInfo.substring(startInfo.length() - 1,
										startInfo.length());
								if (!end.equals("_") || size > Config.SVMessageLength)
									break end_check;
								byte buff[] = new byte[size];
								// lastRead can be less than size; the message is built from the
								// bytes actually read and must still end with char 2.
								int lastRead = imputSocket.read(buff);
								if (lastRead < 0)
									break end_check;
								String message = new String(buff, 0,
										lastRead);
								Log.d("BattleShip", "Premade message (TCP): "
										+ message);
								end = message.substring(message.length() - 1,
										message.length());
								if (!end.equals(String.valueOf((char) 2)))
									break end_check;
								// The body has the form "nnn_aaa_F_text" followed by char 2, and
								// is handed to the handler thread.
								ReadMessage(message);
								break end_check;
							}
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		} else {
			
			// receive blocks until one datagram arrives; a datagram longer than this buffer is cut
			// to the buffer's length.
			byte[] buff = new byte[Config.SVMessageLength];
			DatagramPacket receivePacketFull = new DatagramPacket(buff,
					buff.length);
			String message;
			int i = 0;
			try {
				socketUDP.receive(receivePacketFull);
				// Datagrams from anything but the server or a known opponent address are dropped.
				if (!isKnownUDPSource(receivePacketFull.getAddress()))
					return;
				// getData returns the whole buffer, not just the received bytes, so the string can
				// carry trailing zero chars; the length field below trims them off.
				message = new String(receivePacketFull.getData());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				// находим начало сообщения - заголовок
				boolean Found = false;
				String oneSymbol;
				int size = 0;

				// Finds the first char 1, reads the four length digits two chars after it, and
				// keeps that many chars after the 7-char header, cut at the string's end. Example:
				// char 1, "_0018_000_000___Hello_U", char 2 at index 0 gives size 18 and keeps
				// chars 7 to 24.
				for (i = 0; i < message.length(); i++) {
					oneSymbol = message.substring(i, i + 1);
					if (oneSymbol.equals(String.valueOf((char) 1))) {
						size = Integer.parseInt(message.substring(i + 2, i + 6));
						Found = true;
						break;
					}
				}
				if (!Found)
					return;
				int last = i + 7 + size;
				if (last > message.length())
					last = message.length();
				message = message.substring(i + 7, last);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				String end;
				Log.d("BattleShip", "Premade message (UDP): " + message);
				// In the menu, only frames whose flag at index 8 is 'S' are handled; frames built
				// for the opponent carry '_' there and are dropped.
				if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INMENU) {
					if (message.substring(8, 9).equals("S")) {
						Log.d("BattleShip", "UDP: " + message);
						end = message
								.substring(message.length() - 1, message.length());
						if (!end.equals(String.valueOf((char) 2)))
							return;
						ReadMessage(message);
					}
				} else {
					// Outside the menu, every frame that ends in char 2 is handled.
					end = message.substring(message.length() - 1, message.length());
					if (!end.equals(String.valueOf((char) 2)))
						return;
					ReadMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	// UDP-пакеты принимаются только от сервера или от соперника
	private boolean isKnownUDPSource(InetAddress source) {
		if (source == null)
			return false;
		// A local copy, so a Stop that nulls socketTCP between the check and the call cannot cause
		// a NullPointerException.
		Socket tcp = socketTCP;
		if (tcp != null && source.equals(tcp.getInetAddress()))
			return true;
		return source.equals(UDP_Enemy_External_Address.getAddress())
				|| source.equals(UDP_Enemy_Internal_Address.getAddress());
	}

	/**
	 * Called when a TCP write fails: if textures are loaded, shows the "connection lost" dialog on
	 * the UI thread, then stops the connection, clears the busy and left-game flags and returns to
	 * the main menu unless the app is stopping.
	 */
	public void connectionLost() {
		MainActivity.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (Textures.Loaded) {
					Dialogs.HideDialog(Dialogs.Dlg_Disconnect);
					Dialogs.HideDialog(Dialogs.Dlg_Pause);
					Dialogs.DialogMessage(R.string.Disconnected,
							R.string.ConnectionLost);
				}
			}
		});
		Stop();
		Variables.Busy = false;
		Variables.LeftGame = false;
		if (!Variables.Stopping)
			MainActivity.ChangeState(Variables.STATE_MAINMENU);
	}

	// Отсылаем сообщение с текстом
	public void SendMessage(String message, int ADDRESS,
			boolean WaitForAnswer, String AnswerNumber) {
		// All framing, numbering and queueing happen under one lock, so LastMessageNumber and the
		// queue order stay consistent across threads.
		synchronized (sendThreadLocker) {
			if (Quiting)
				return;
			String messageToSend = message;
			int messageNumber = 0;
			// Any message to the opponent counts as a keep-alive and postpones "IAmHere!".
			if (ADDRESS != Message.ADDRESS_TCP_SERVER) {
				NextPingEnemy = Config.PingWaitEnemy;
			}
			// Target flag at body index 8: 'S' for the server, '_' for the opponent; the UDP
			// reader checks it while in the menu.
			String toServer = "S";
			if (ADDRESS != Message.ADDRESS_TCP_SERVER)
				toServer = "_";
			// The length covers the body after the 7-char header: 3+1+3+1+1+1 chars of fields and
			// separators, the text, and char 2, that is the text length plus 11, zero-padded to
			// four digits. For "IAmHere" this gives "0018" and the frame char 1,
			// "_0018_000_000_S_IAmHere", char 2.
			String length = String.valueOf(messageToSend.length() + 11);
			while (length.length() < 4)
				length = "0" + length;
			String start = String.valueOf((char) 1);
			String end = String.valueOf((char) 2);

			// An "Ok" carries 000 as its own number, so it is never itself acknowledged, and it
			// puts the number it confirms in the answer field.
			if (message.equals("Ok")) {
				messageToSend = start + "_" + length + "_" + "000" + "_"
						+ AnswerNumber + "_" + toServer + "_" + messageToSend
						+ end;
			} else if (WaitForAnswer) {
				// Only messages that await an answer get a number; the others carry 000.
				LastMessageNumber++;
				if (LastMessageNumber > 900)
					LastMessageNumber = 400;
				messageNumber = LastMessageNumber;
				messageToSend = start + "_" + length + "_" + messageNumber + "_"
						+ AnswerNumber + "_" + toServer + "_" + messageToSend
						+ end;
			} else
				messageToSend = start + "_" + length + "_" + "000" + "_"
						+ AnswerNumber + "_" + toServer + "_" + messageToSend
						+ end;
			// The stored number is 0 for messages that await no answer, which lets the answer
			// handler tell them apart from the next awaited message.
			Message messageToAdd = new Message(messageToSend, messageNumber,
					ADDRESS);
			// Answers bypass the queues and go out at once, marked as answers so that UDP sends
			// them twice instead of three times.
			if (message.equals("Ok")) {
				Send(messageToSend, ADDRESS, true);
				return;
			}
			// With an empty queue the message is sent now and queued only if it awaits an answer;
			// otherwise it is queued unsent behind the head, even without a number, so it cannot
			// overtake earlier messages.
			if (messageToAdd.toServer()) {
				synchronized (notSendMessagesToServer) {
					if (notSendMessagesToServer.size() == 0) {
						Send(messageToSend, ADDRESS, false);
						if (WaitForAnswer)
							notSendMessagesToServer.add(messageToAdd);
					} else {
						notSendMessagesToServer.add(messageToAdd);
					}
				}
			} else {
				synchronized (notSendMessagesToClient) {
					if (notSendMessagesToClient.size() == 0) {
						Send(messageToSend, ADDRESS, false);
						if (WaitForAnswer)
							notSendMessagesToClient.add(messageToAdd);
					} else {
						Log.i("BattleShip", notSendMessagesToClient.get(0).text);
						notSendMessagesToClient.add(messageToAdd);
					}
				}
			}
		}
	}

	// Отсылаем сообщение
	synchronized private void Send(String messageToSend, int ADDRESS,
			boolean isAnswerMessage) {
		// Both TCP addresses are written to the one stream to the server.
		if (ADDRESS == Message.ADDRESS_TCP_SERVER
				|| ADDRESS == Message.ADDRESS_TCP_CLIENT) {
			if (Quiting)
				return;
			// Any TCP write postpones the server keep-alive, using the in-game interval during a
			// match.
			if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1 || Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2)
				NextPingServer = Config.PingWaitSVInGame;
			else
				NextPingServer = Config.PingWaitSV;
			Log.d("BattleShip", "Sending (TCP): " + messageToSend);
			// A failed write is treated as a lost connection, which also calls Stop.
			try {
				outToServer.writeBytes(messageToSend); // отправляем
			} catch (Exception e) {
				// Ошибка записи - соединение потеряно
				connectionLost();
				e.printStackTrace();
			}
		} else {

			// The datagram goes to whichever enemy address ADDRESS names.
			byte sendData[] = messageToSend.getBytes();
			try {
				if (Quiting)
					return;
				Log.d("BattleShip", "Sending (UDP): " + messageToSend);
				if (ADDRESS == Message.ADDRESS_UDP_CLIENT_EXTERNAL)
					Log.d("BattleShip", "Sending to: "
							+ UDP_Enemy_External_Address.toString());
				else if (ADDRESS == Message.ADDRESS_UDP_CLIENT_INTERNAL)
					Log.d("BattleShip", "Sending to: "
							+ UDP_Enemy_Internal_Address.toString());
				DatagramPacket sendPacket = null;
				if (ADDRESS == Message.ADDRESS_UDP_CLIENT_EXTERNAL)
					sendPacket = new DatagramPacket(sendData, sendData.length,
							UDP_Enemy_External_Address);
				else if (ADDRESS == Message.ADDRESS_UDP_CLIENT_INTERNAL)
					sendPacket = new DatagramPacket(sendData, sendData.length,
							UDP_Enemy_Internal_Address);
				// Each datagram is sent several times to offset UDP loss, answers twice and other
				// messages three times; lastCommands on the receiving side drops the copies of
				// numbered messages.
				if (isAnswerMessage) {
					socketUDP.send(sendPacket); // отправляем
					socketUDP.send(sendPacket); // отправляем второй раз
				} else {
					socketUDP.send(sendPacket);
					socketUDP.send(sendPacket);
					socketUDP.send(sendPacket);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Функция чтения и обработки принятого сообщения
	private void ReadMessage(final String messageF) {
		// Each frame is handled on its own thread, so the reader returns to its socket at once.
		// Handlers may sleep for seconds (the hello loop, the waits on AfterShootTime and
		// WaitTime), and several handlers can run at the same time.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
				// Body layout "nnn_aaa_F_text": chars 0–2 are the sender's number, 4–6 the number
				// it confirms, 8 the target flag, and the command text starts at 10.
				String AnswerNumber = null;
				int Answer = 0;
				try {
					AnswerNumber = messageF.substring(0, 3);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// A nonzero confirmed number releases the matching queued message. After
					// removing it, queued messages are sent from the head: number-0 ones are sent
					// and removed, and the first numbered one is sent and kept as the new awaited
					// head. Example: a queue of 401, A, B, 402, C, where A and B are unnumbered;
					// an "Ok" for 401 sends A and B, then sends 402 and stops, leaving 402, C.
					int receivedAnswer = Integer.parseInt(messageF.substring(4,
							7));
					if (receivedAnswer != 0) {
						synchronized (notSendMessagesToClient) {
							for (Message mMessage : notSendMessagesToClient) {
								if (mMessage.number == receivedAnswer) {
									// The break after the inner loop leaves the for-each right
									// after the list changed, so its iterator is not used again.
									notSendMessagesToClient.remove(mMessage);
									while (notSendMessagesToClient.size() > 0) {
										mMessage = notSendMessagesToClient
												.get(0);
										Send(mMessage.text, mMessage.ADDRESS,
												false);
										if (mMessage.number != 0)
											break;
										notSendMessagesToClient.remove(mMessage);
									}
									break;
								}
							}
						}
						synchronized (notSendMessagesToServer) {
							for (Message mMessage : notSendMessagesToServer) {
								if (mMessage.number == receivedAnswer) {
									notSendMessagesToServer.remove(mMessage);
									while (notSendMessagesToServer.size() > 0) {
										mMessage = notSendMessagesToServer
												.get(0);
										Send(mMessage.text, mMessage.ADDRESS,
												false);
										if (mMessage.number != 0)
											break;
										notSendMessagesToServer.remove(mMessage);
									}
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Numbers up to 300 are answered to the server and higher ones to the opponent
				// over the current ADDRESS_ENEMY; 0 needs no answer. A non-numeric field throws
				// into the outer catch.
				if (AnswerNumber != null) {
					Answer = Integer.parseInt(AnswerNumber);
					if (Answer != 0) {
						if (Answer <= 300)
							SendMessage("Ok", Message.ADDRESS_TCP_SERVER, false,
									AnswerNumber);
						else
							SendMessage("Ok", ADDRESS_ENEMY, false,
									AnswerNumber);
					}
				}
				boolean Contains;
				// A number already in lastCommands means a repeat, so handling is skipped, but the
				// "Ok" above has still been sent, which covers a lost first answer. Frames
				// numbered 0 are never recorded and are handled every time.
				synchronized (lastCommands) {
					Contains = lastCommands.contains(Answer);
					if (!Contains && Answer != 0)
						lastCommands.Add(Answer);
				}
				if (!Contains) {
					// The command text still ends with char 2. No command name below is a prefix
					// of another, so at most one branch matches.
					String message = messageF.substring(10); // обрезаем от
																// заголовка
					if (message.startsWith("NationChosen")) {
						// "NationChosen_N" holds one digit at index 13; a value outside
						// Textures.manC is replaced by a random valid index. The rotated figure is
						// placed at the right screen edge, centred vertically.
						Variables.Game_EnemyNation = Integer
								.parseInt(message.substring(13, 14));
						if (Variables.Game_EnemyNation >= Textures.manC.length) {
							Variables.Game_EnemyNation = new Random()
									.nextInt(Textures.manC.length);
						}
						if (Textures.Loaded) {
							MainActivity.gameView.background.NationRigth = Functions.RotateBitmap(
											MainActivity.gameView.man[Variables.Game_EnemyNation].bmp_txt_normal,
											-90);
							MainActivity.gameView.background.NationRigthX = Variables.ScreenWidth
									- MainActivity.gameView.background.NationRigth
											.getWidth();
							MainActivity.gameView.background.NationRigthY = Variables.ScreenHeight
									/ 2
									- MainActivity.gameView.background.NationRigth
											.getHeight() / 2;
						}
					}
					// The opponent has finished placing ships. If this side is in the game and it
					// has neither started nor ended, the game starts: "ArrangeTooComplete" is sent
					// back, the start sound plays if enabled, and the turn timer starts and is
					// shown.
					if (message.startsWith("ArrangeComplete")) {
						if (Variables.STATE == Variables.STATE_GAME
								&& !Variables.GameStarted && !Variables.GameEnded) {
							Variables.OpponentReady = true;
							Variables.GameStarted = true;
							SendMessage("ArrangeTooComplete", ADDRESS_ENEMY,
									true, "000");
							if (Variables.Option_GameSounds)
								MainActivity.soundManager.playSound(
										SoundManager.SOUND_BATTLE_START, 0);
							MainActivity.gameView.Timer = Config.MaxTimeToTurn;
							MainActivity.gameView.TimerTick = true;

							MainActivity.activity.runOnUiThread(new Runnable() {
								public void run() {
									MainActivity.Timer.setText(String.valueOf(31));
									MainActivity.activity.findViewById(R.id.Timer)
											.setVisibility(View.VISIBLE);
									MainActivity.OpponentWait
											.setVisibility(View.GONE);
								}
							});
						}
					}
					// The reply to this side's own "ArrangeComplete": starts the game the same way
					// but sends nothing back, so the exchange ends here.
					if (message.startsWith("ArrangeTooComplete")) {
						if (!Variables.GameStarted) {
							Variables.OpponentReady = true;
							Variables.GameStarted = true;
							Variables.GameEnded = false;
							MainActivity.gameView.Timer = Config.MaxTimeToTurn;
							MainActivity.gameView.TimerTick = true;
							if (Variables.Option_GameSounds)
								MainActivity.soundManager.playSound(
										SoundManager.SOUND_BATTLE_START, 0);
							MainActivity.activity.runOnUiThread(new Runnable() {
								public void run() {
									MainActivity.Timer.setText(String.valueOf(31));
									MainActivity.activity.findViewById(R.id.Timer)
											.setVisibility(View.VISIBLE);
									MainActivity.OpponentWait
											.setVisibility(View.GONE);
								}
							});
						}
					}

					// "Attack_XXX_YYY" holds two three-digit values at 7–9 and 11–13, applied to
					// the player's own field; for example "Attack_003_007" gives 3 and 7.
					if (message.startsWith("Attack")) {
						if (Variables.STATE == Variables.STATE_GAME) {
							Variables.OpponentReady = true;
							int X = Integer
									.parseInt(message.substring(7, 10));
							int Y = Integer
									.parseInt(message.substring(11, 14));
							MainActivity.gameView.DamagePlayerCell(
									X, Y);
						}
					}
					// "Damage_XXX_YYY_F" reports the result of this side's shot on the opponent's
					// field; a 'T' at index 15 marks a hit.
					if (message.startsWith("Damage")) {
						if (Variables.STATE == Variables.STATE_GAME) {
							int X = Integer
									.parseInt(message.substring(7, 10));
							int Y = Integer
									.parseInt(message.substring(11, 14));
							boolean Damaged;
							if (message.substring(15, 16).matches("T"))
								Damaged = true;
							else
								Damaged = false;
							MainActivity.gameView.DamageCell(X, Y,
									Damaged);
						}
					}
					// Records are read in 24-char windows that step by 22 chars, at most 10 of
					// them. In each window, 9–11 and 13–15 hold the ship position, 17 the type and
					// 19 a 'T' for vertical. A 'T' at 21 means the shot's two values follow at
					// offset 24 of the whole message and this record is the last; an 'E' at 23
					// also ends the list.
					if (message.startsWith("ShipInfo")) {
						if (Variables.STATE == Variables.STATE_GAME) {
							Ship sunkShip;
							int X, Y, shipX, shipY, shipType;
							boolean Vertical;
							String tempMessage = message.substring(0, 24);
							int shN = 0;
							while (shN < 10
									&& tempMessage.startsWith("ShipInfo")) {
								shipX = Integer.parseInt(tempMessage
										.substring(9, 12));
								shipY = Integer.parseInt(tempMessage
										.substring(13, 16));
								shipType = Integer.parseInt(tempMessage
										.substring(17, 18));
								if (tempMessage.substring(19, 20)
										.matches("T"))
									Vertical = true;
								else
									Vertical = false;
								sunkShip = new Ship(shipX, shipY, shipType,
										Vertical, true,
										MainActivity.gameView,
										Variables.Game_EnemyNation);
								sunkShip.Visible = true;
								sunkShip.Place(shipX, shipY);
								sunkShip.Health = 0;

								if (tempMessage.substring(21, 22)
										.matches("T")) {
									tempMessage = message.substring(24);
									X = Integer.parseInt(tempMessage
											.substring(1, 4));
									Y = Integer.parseInt(tempMessage
											.substring(5, 8));
									MainActivity.gameView.DamageCell(X, Y,
											true);
									// Every cell around the sunk ship is made visible, clipped to
									// the field: the loops cover shipY−1 to shipY+type on one axis
									// and shipX−1 to shipX+1 on the other, so a vertical type 3 at
									// (4, 2) covers 1–5 by 3–5.
									if (Vertical) {
										for (int i = shipY - 1; i <= shipY
												+ shipType; i++)
											for (int j = shipX - 1; j <= shipX + 1; j++)
												if (!(i < 0
														|| i >= Variables.Game_FieldSize
														|| j < 0 || j >= Variables.Game_FieldSize))
													MainActivity.gameView.FieldBig.Cells[j][i].Visible = true;
									} else {
										for (int i = shipX - 1; i <= shipX
												+ shipType; i++)
											for (int j = shipY - 1; j <= shipY + 1; j++)
												if (!(i < 0
														|| i >= Variables.Game_FieldSize
														|| j < 0 || j >= Variables.Game_FieldSize))
													MainActivity.gameView.FieldBig.Cells[i][j].Visible = true;
									}
									// The ship is added only after gameView.AfterShootTime has
									// counted down to zero, polled every 50 ms.
									while (MainActivity.gameView.AfterShootTime > 0)
										Functions.Sleep(50);
									MainActivity.gameView.FieldBig.ships
											.add(sunkShip);
									break;
								} else if (tempMessage.substring(23, 24)
										.matches("E")) {
									MainActivity.gameView.FieldBig.ships
											.add(sunkShip);
									shN = 10;
									break;
								}
								MainActivity.gameView.FieldBig.ships
										.add(sunkShip);
								shN++;
								tempMessage = message.substring(
										shN * 22, shN * 22 + 24);
							}
						}
					}
					// "EndGame_F": a 'T' or 't' at index 8 means the opponent surrendered;
					// otherwise the message holds the last sunk ship (position at 10–12 and 14–16,
					// type at 18, vertical flag at 20) and the shot at 26–28 and 30–32, shown as
					// in ShipInfo. Either way this side has won.
					if (message.startsWith("EndGame")) {
						if (Variables.STATE == Variables.STATE_GAME) {
							Variables.Game_EnemyNation_afterGame = Variables.Game_EnemyNation;
							
							MainActivity.gameView.TimerTick = false;
							Variables.GameEnded = true;

							if (!message.substring(8, 9).contains("T")
									&& !message.substring(8, 9).contains("t")) {
								int shipX, shipY, shipType;
								Ship sunkShip;
								int X, Y;
								boolean Vertical;
								shipX = Integer.parseInt(message.substring(10,
										13));
								shipY = Integer.parseInt(message.substring(14,
										17));
								shipType = Integer.parseInt(message.substring(
										18, 19));
								if (message.substring(20, 21).matches("T"))
									Vertical = true;
								else
									Vertical = false;
								sunkShip = new Ship(shipX, shipY, shipType,
										Vertical, true,
										MainActivity.gameView,
										Variables.Game_EnemyNation);
								sunkShip.Visible = true;
								sunkShip.Place(shipX, shipY);
								sunkShip.Health = 0;

								X = Integer
										.parseInt(message.substring(26, 29));
								Y = Integer
										.parseInt(message.substring(30, 33));
								MainActivity.gameView.DamageCell(X, Y,
										true);
								if (Vertical) {
									for (int i = shipY - 1; i <= shipY
											+ shipType; i++)
										for (int j = shipX - 1; j <= shipX + 1; j++)
											if (!(i < 0
													|| i >= Variables.Game_FieldSize
													|| j < 0 || j >= Variables.Game_FieldSize))
												MainActivity.gameView.FieldBig.Cells[j][i].Visible = true;
								} else {
									for (int i = shipX - 1; i <= shipX
											+ shipType; i++)
										for (int j = shipY - 1; j <= shipY + 1; j++)
											if (!(i < 0
													|| i >= Variables.Game_FieldSize
													|| j < 0 || j >= Variables.Game_FieldSize))
												MainActivity.gameView.FieldBig.Cells[i][j].Visible = true;
								}
								while (MainActivity.gameView.AfterShootTime > 0)
									Functions.Sleep(50);
								MainActivity.gameView.FieldBig.ships
										.add(sunkShip);
							} else {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										MainActivity.txt_Message
												.setVisibility(View.GONE);
										Variables.Game_EnemySurrendered = true;
									}
								});
							}
							// This side sends its own ships and confirms with "OkEndGame", takes
							// the point, then waits for any pending WaitTime before starting a new
							// 5000 ms wait.
							Variables.game_Paused = false;
							MainActivity.gameView.SendAllShipsInfo();
							SendMessage("OkEndGame", ADDRESS_ENEMY, true,
									"000");

							Variables.Game_PlayerScore++;

							while (MainActivity.gameView.WaitTime > 0
									&& Textures.Loaded)
								Functions.Sleep(50);
							MainActivity.gameView.WaitTime = 5000;
						
							// The pause button is hidden for a single game, and in the series mode
							// when the score is 2.
							if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1
									|| (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2 && Variables.Game_PlayerScore == 2))
								MainActivity.activity.runOnUiThread(new Runnable() {
									public void run() {

										MainActivity.Pause
												.setVisibility(View.GONE);
									}
								});
							activity.runOnUiThread(new Runnable() {

								public void run() {
									MainActivity.Timer.setVisibility(View.GONE);
								}
							});
							MainActivity.soundManager.playSound(
									SoundManager.SOUND_KOLOKOL, 0);
							Variables.Game_PlayerWon = true;

							if (message.substring(8, 9).contains("T")
									|| message.substring(8, 9).contains("t")) {
								activity.runOnUiThread(new Runnable() {

									public void run() {
										MainActivity.txt_Message
												.setText(R.string.OpponentSurrendered);
										MainActivity.txt_Message
												.setVisibility(View.VISIBLE);
									}
								});
								Functions.Sleep(2000);
								activity.runOnUiThread(new Runnable() {

									public void run() {
										MainActivity.txt_Message
												.setVisibility(View.GONE);
									}
								});

							}

							// "EndOfConnection" goes out five times with number 000, so
							// lastCommands does not filter the copies; on the receiving side the
							// EndOfConnectionReceived flag lets only one take effect.
							if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1) {
								for (int i = 5; i > 0; i--)
									SendMessage("EndOfConnection", ADDRESS_ENEMY,
											false, "000");
							} else if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2
									&& Variables.Game_PlayerScore >= 3) {
								for (int i = 5; i > 0; i--)
									SendMessage("EndOfConnection", ADDRESS_ENEMY,
											false, "000");
							}

							// Once the WaitTime set above runs out, the after-game screen opens if
							// textures are loaded and both nations are chosen.
							while (MainActivity.gameView.WaitTime > 0
									&& Textures.Loaded)
								Functions.Sleep(50);
							Variables.GameStarted = false;
							if (Textures.Loaded
									&& Variables.Game_PlayerNation != -1
									&& Variables.Game_EnemyNation != -1) {
								Variables.Game_PlayerTurn = true;
								MainActivity.ChangeState(Variables.STATE_AFTERGAME);
								Variables.Game_EnemySurrendered = false;
							}
						}
					}
					// During a search, "Leave" only cancels the pending handshake. During a match
					// it shows "opponent left" and returns to the server menu; in the series mode
					// it first waits until GameEnded is false and skips this once either score has
					// reached 3, and in single mode it does nothing after the game has ended.
					// Without textures it only sets LeftGame.
					if (message.startsWith("Leave")) {
						Log.i("BattleShip", "Leave");
						if (Variables.STATE == Variables.STATE_SERVER_MENU
								&& (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_SEARCHING1 || Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_SEARCHING2)) {
							ConnectingToEnemy = false;
							myRandom = -1;

							MainActivity.activity.runOnUiThread(new Runnable() {
								public void run() {
									Dialogs.Dlg_FindGame.setTitle(R.string.LookingForOpponent);
								}

							});

						} else if (Variables.STATE != Variables.STATE_SERVER_MENU
								&& Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INMENU) {
							if (Textures.Loaded) {
								if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2) {

									while (Variables.GameEnded)
										Functions.Sleep(50);
									ConnectingToEnemy = false;
									Dialogs.HideDialog(Dialogs.Dlg_Disconnect);
									Dialogs.HideDialog(Dialogs.Dlg_Pause);
									if (Variables.Game_PlayerScore < 3
											&& Variables.Game_EnemyScore < 3)
										Dialogs.DialogMessage(
												R.string.Disconnected,
												R.string.OpponentLeft);
									synchronized (notSendMessagesToClient) {
										notSendMessagesToClient.clear();
									}
									synchronized (lastCommands) {
										lastCommands.clear();
									}

									if (Variables.Game_PlayerScore < 3
											&& Variables.Game_EnemyScore < 3)
										MainActivity.ChangeState(Variables.STATE_SERVER_MENU);

								} else if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1) {
								
									if(!Variables.GameEnded){
									ConnectingToEnemy = false;
									Dialogs.HideDialog(Dialogs.Dlg_Disconnect);
									Dialogs.HideDialog(Dialogs.Dlg_Pause);

									Dialogs.DialogMessage(
											R.string.Disconnected,
											R.string.OpponentLeft);
									synchronized (notSendMessagesToClient) {
										notSendMessagesToClient.clear();
									}
									synchronized (lastCommands) {
										lastCommands.clear();
									}

									MainActivity.ChangeState(Variables.STATE_SERVER_MENU);
									}
								}

							} else {
								Variables.LeftGame = true;
								Variables.game_Paused = false;
							}
							Variables.Busy = false;
						}
					}
					// Ignored when already paused; otherwise stops the turn timer and replaces any
					// disconnect or surrender dialog with the pause dialog.
					if (message.startsWith("Pause")) {
						if (!Variables.game_Paused) {
							MainActivity.gameView.TimerTick = false;
							Variables.game_Paused = true;
							MainActivity.activity.runOnUiThread(new Runnable() {
								public void run() {
									Dialogs.HideDialog(Dialogs.Dlg_Disconnect);
									Dialogs.HideDialog(Dialogs.Dlg_Surrender);
								}
							});
							MainActivity.activity.runOnUiThread(new Runnable() {
								public void run() {
									Dialogs.ShowDialog(Dialogs.Dlg_Pause);
								}
							});
						}
					}
					// Resumes only when textures are loaded and answers "OkUnPause"; otherwise it
					// answers "NoUnPause". In the timer condition && binds tighter than ||, so it
					// reads (server game and not after-game) or series mode.
					if (message.startsWith("UnPause")) {
						if (Textures.Loaded) {
							Variables.game_Paused = false;
							if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER
									&& Variables.STATE != Variables.STATE_AFTERGAME
									|| Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2)
								MainActivity.gameView.TimerTick = true;
							MainActivity.activity.runOnUiThread(new Runnable() {
								public void run() {
									Dialogs.HideDialog(Dialogs.Dlg_Pause);
									if (!Variables.OpponentReady
											&& Variables.STATE == Variables.STATE_GAME)
										MainActivity.OpponentWait
												.setVisibility(View.VISIBLE);
									Dialogs.HideDialog(Dialogs.Dlg_NoUnPause);
								}
							});
							SendMessage("OkUnPause", ADDRESS_ENEMY, false,
									"000");
						} else
							SendMessage("NoUnPause", ADDRESS_ENEMY, false,
									"000");
					}
					// Here the parentheses make the timer condition: server game and (not
					// after-game or series mode).
					if (message.startsWith("OkUnPause")) {
						Variables.game_Paused = false;
						if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER
								&& (Variables.STATE != Variables.STATE_AFTERGAME || Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2))
							MainActivity.gameView.TimerTick = true;
						MainActivity.activity.runOnUiThread(new Runnable() {
							public void run() {
								if (Textures.Loaded) {
									Dialogs.HideDialog(Dialogs.Dlg_Pause);
									if (!Variables.OpponentReady
											&& Variables.STATE == Variables.STATE_GAME)
										MainActivity.OpponentWait
												.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					// The opponent could not resume, and the dialog reports it.
					if (message.startsWith("NoUnPause")) {
						MainActivity.activity.runOnUiThread(new Runnable() {
							public void run() {
								Dialogs.ShowDialog(Dialogs.Dlg_NoUnPause);
							}
						});
					}

					// "Run_ip:port/" starts a handshake with the opponent at that public UDP
					// endpoint and is ignored during a match. If the opponent has the same public
					// IP as this side, this side's local socket is sent over the server connection
					// so the opponent can also try the internal path.
					if (message.startsWith("Run")) {
						if (Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INGAME1 && Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INGAME2) {
							String enemySocket = message.substring(4, message.indexOf('/')+1), ip;
							int port;
							ip = enemySocket.substring(0,enemySocket.indexOf(':'));
							port = Integer.parseInt(enemySocket.substring(enemySocket.indexOf(':')+1,enemySocket.indexOf('/')));
							if(ip.equals(externalIPUDP))
							{
								SendMessage("MyLocalSocket_" + localSocketUDP, Message.ADDRESS_TCP_CLIENT, true, "000");
							}
							// Only the first "Run" of a handshake acts; traffic to the opponent
							// goes over the server connection until a UDP path is proven.
							if (!ConnectingToEnemy) {
								Variables.GameStarted = false;
								HELLO_UDP_EXTERNAL_RECEIVED = false;
								HELLO_UDP_INTERNAL_RECEIVED = false;
								UDP_Enemy_Internal_Address = nullSocket;
								ConnectingToEnemy = true;
								IAmReady = false;

								ADDRESS_ENEMY = Message.ADDRESS_TCP_CLIENT;

								UDP_Enemy_External_Address = new InetSocketAddress(
										ip, port);

								// The tie-break value is padded to ten digits so that it fits
								// offsets 12–21 of "AreYouReady"; 12345 becomes "0000012345".
								Random rnd = new Random();
								myRandom = rnd.nextInt(Integer.MAX_VALUE);
								String random = String.valueOf(myRandom);
								while (random.length() < 10)
									random = "0" + random;

								MainActivity.activity.runOnUiThread(new Runnable() {
									public void run() {
										Dialogs.Dlg_FindGame.setTitle(MainActivity.activity.getResources().getString(R.string.Connecting));
									}
								});

								// Up to 10 rounds two seconds apart: "Hello_U" to the external
								// address until it is answered, plus "Hello_E" to the internal
								// address once that is known. The loop ends early when the
								// internal path is confirmed, when the handshake is dropped or
								// when HelloSend is set to -1; "MyLocalSocket" resets it to 10.
								HelloSend = 10;
								while (ConnectingToEnemy && HelloSend > 0
										&& !HELLO_UDP_INTERNAL_RECEIVED) {
									if (!HELLO_UDP_EXTERNAL_RECEIVED)
										SendMessage("Hello_U",
												Message.ADDRESS_UDP_CLIENT_EXTERNAL,
												false, "000");
									if (UDP_Enemy_Internal_Address != nullSocket)
										SendMessage("Hello_E",
												Message.ADDRESS_UDP_CLIENT_INTERNAL,
												false, "000");
									HelloSend--;
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								// If no hello was answered, the tie-break is sent over the server
								// connection instead.
								if (ConnectingToEnemy
										&& !HELLO_UDP_EXTERNAL_RECEIVED
										&& !HELLO_UDP_INTERNAL_RECEIVED) {

									ADDRESS_ENEMY = Message.ADDRESS_TCP_CLIENT;
									random = String.valueOf(myRandom);
									while (random.length() < 10)
										random = "0" + random;
									SendMessage("AreYouReady_" + random,
											Message.ADDRESS_TCP_CLIENT, true,
											"000");
								}
							}
						}
					}
					// A hello is answered on the same path, and only once the matching address is
					// known; "Hello_U" is no longer answered after the internal path is confirmed.
					if (message.startsWith("Hello")) {
						if (ConnectingToEnemy) {
							String Type = message.substring(6, 7);
							if (Type.equals("U")) {
								if (!HELLO_UDP_INTERNAL_RECEIVED
										&& UDP_Enemy_External_Address != nullSocket)
									SendMessage("OkHello_U",
											Message.ADDRESS_UDP_CLIENT_EXTERNAL,
											false, "000");
							} else if (Type.equals("E")) {
								if (UDP_Enemy_Internal_Address != nullSocket) {
									SendMessage("OkHello_E",
											Message.ADDRESS_UDP_CLIENT_INTERNAL,
											false, "000");
								}
							}
						}
					}
					// A confirmed external path is used only while the internal one is
					// unconfirmed, and a confirmed internal path always takes over ADDRESS_ENEMY
					// and stops the hello loop. Each confirmation sends "AreYouReady" only if the
					// other path has not already been confirmed.
					if (message.startsWith("OkHello")) {
						if (ConnectingToEnemy) {

							String Type = message.substring(8, 9);
							if (Type.equals("U")) {
								if (!HELLO_UDP_EXTERNAL_RECEIVED) {

									HELLO_UDP_EXTERNAL_RECEIVED = true;

									if (!HELLO_UDP_INTERNAL_RECEIVED) {

										ADDRESS_ENEMY = Message.ADDRESS_UDP_CLIENT_EXTERNAL;

										String random = String
												.valueOf(myRandom);
										while (random.length() < 10)
											random = "0" + random;

										SendMessage(
												"AreYouReady_" + random,
												Message.ADDRESS_UDP_CLIENT_EXTERNAL,
												true, "000");
									}
								}
							} else if (Type.equals("E")) {

								HelloSend = -1;

								if (!HELLO_UDP_INTERNAL_RECEIVED) {

									HELLO_UDP_INTERNAL_RECEIVED = true;

									ADDRESS_ENEMY = Message.ADDRESS_UDP_CLIENT_INTERNAL;

									if (!HELLO_UDP_EXTERNAL_RECEIVED) {
										String random = String
												.valueOf(myRandom);
										while (random.length() < 10)
											random = "0" + random;
										SendMessage(
												"AreYouReady_" + random,
												Message.ADDRESS_UDP_CLIENT_INTERNAL,
												true, "000");
									}
								}
							}
						}
					}
					if (message.startsWith("UsersOnline")) {
					}
					// "Message_text": the chat text from index 8 up to the closing char 2,
					// trimmed, is added to the message list; the scroll is posted so that it runs
					// after the new view has been added.
					if (message.startsWith("Message")) {
						MainActivity.activity.runOnUiThread(new Runnable() {
							public void run() {
								TextView newMessage = new TextView(
										MainActivity.activity);
								String text = message.substring(8, message.length() - 1);
								text = text.trim();
								newMessage.setText(text);
								newMessage.setTextColor(Color.parseColor("#FF9933"));
								newMessage.setTextSize(20);
								MainActivity.Layout_Messages.addView(newMessage);
								MainActivity.Scroll_Messages.post(new Runnable() {
									public void run() {
										MainActivity.Scroll_Messages.fullScroll(ScrollView.FOCUS_DOWN);
									}
								});
							}
						});

					}
					// Compares tie-break values: the larger one moves first, and both sides answer
					// "IAmReady". Equal values abandon the match: the search dialog closes,
					// "Leave" goes to the server and the mode switches back to in-menu. The return
					// when myRandom is -1 ends this whole handler run.
					if (message.startsWith("AreYouReady")) {
						Log.d("BattleShip", "MyRandom: " + myRandom);
						if (ConnectingToEnemy) {
							if (myRandom == -1)
								return;
							try {
								int enemyRandom = Integer.parseInt(message
										.substring(12, 22));
								if (myRandom > enemyRandom) {
									Variables.Game_PlayerTurn = true;
									SendMessage("IAmReady", ADDRESS_ENEMY,
											true, "000");
									IAmReady = true;
								} else if (myRandom < enemyRandom) {
									Variables.Game_PlayerTurn = false;
									SendMessage("IAmReady", ADDRESS_ENEMY,
											true, "000");
									IAmReady = true;
								} else {
									myRandom = -1;
									Dialogs.HideDialog(Dialogs.Dlg_FindGame);
									SendMessage("Leave", Message.ADDRESS_TCP_SERVER, false, "000");
									ChangeServerGametype(Variables.SERVERGAMETYPE_INMENU, false);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Completes the handshake only in a search mode and after this side's own
					// "IAmReady" was sent: it answers "IAmTooReady", switches to the in-game mode
					// that matches the search mode and opens nation choice.
					if (message.startsWith("IAmReady")) {
						if (ConnectingToEnemy) {
							Log.d("BattleShip", "SERVERGAMETYPE: " + Variables.SERVERGAMETYPE);
							Log.d("BattleShip", "IAmReady: "	+ IAmReady);
							if (Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INGAME1 && Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INGAME2
									&& Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INMENU && IAmReady) {

								myRandom = -1;
								SendMessage("IAmTooReady", ADDRESS_ENEMY, true, "000");
								ConnectingToEnemy = false;
								if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_SEARCHING1)
									ChangeServerGametype(Variables.SERVERGAMETYPE_INGAME1, false);
								else if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_SEARCHING2)
									ChangeServerGametype(Variables.SERVERGAMETYPE_INGAME2, false);

								MainActivity.ChangeState(Variables.STATE_NATIONCHOISE);
								Dialogs.HideDialog(Dialogs.Dlg_FindGame);
								myRandom = -1;
							}
						}
					}
					// The other side's confirmation. The side that sent "IAmTooReady" first has
					// already left search mode, so it ignores the reply this branch sends back,
					// which ends the exchange.
					if (message.startsWith("IAmTooReady")) {
						if (ConnectingToEnemy
								&& Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INGAME1 && Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INGAME2
								&& Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INMENU) {

							myRandom = -1;
							SendMessage("IAmTooReady", ADDRESS_ENEMY, true, "000");
							ConnectingToEnemy = false;
							if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_SEARCHING1)
								ChangeServerGametype(Variables.SERVERGAMETYPE_INGAME1, false);
							else if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_SEARCHING2)
								ChangeServerGametype(Variables.SERVERGAMETYPE_INGAME2, false);

							MainActivity.ChangeState(Variables.STATE_NATIONCHOISE);
							Dialogs.HideDialog(Dialogs.Dlg_FindGame);
							myRandom = -1;
						}
					}
					// "YourNumber_ip:port/": the server reports this side's public UDP endpoint;
					// only the IP is kept, and the connecting dialog closes.
					if (message.startsWith("YourNumber")) {
						String socket = message.substring(11, message.indexOf('/') + 1);
						externalIPUDP = socket.substring(0, socket.indexOf(':'));
						Dialogs.HideDialog(Dialogs.Dlg_ConnectingToServer);
						return;
					}
					// The server refused the version sent by CheckVersion.
					if (message.startsWith("WrongVersion")) {
						Stop();
						Log.d("BattleShip", "Textures loaded : " + Textures.Loaded);
						MainActivity.ChangeState(Variables.STATE_MAINMENU);
						Dialogs.DialogMessage(R.string.Disconnected, R.string.OldVersion);
					}
					// "MyLocalSocket_ip:port/" gives the opponent's local endpoint and is accepted
					// once per handshake; HelloSend is reset so the hello loop keeps running and
					// also tries this path.
					if (message.startsWith("MyLocalSocket")) {
						if (ConnectingToEnemy && UDP_Enemy_Internal_Address == nullSocket) {
							try {
								String enemySocket = message.substring(14, message.indexOf('/') + 1), ip;
								int port;
								ip = enemySocket.substring(0,enemySocket.indexOf(':'));
								port = Integer.parseInt(enemySocket.substring(enemySocket.indexOf(':')+1,enemySocket.indexOf('/')));
								UDP_Enemy_Internal_Address = new InetSocketAddress(ip, port);
								HelloSend = 10;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Clears the opponent queue and the repeat list in either match mode; the
					// series mode also ends any handshake, and single mode hides the disconnect
					// and pause dialogs.
					if (message.startsWith("EndOfConnection")) {
						if (!EndOfConnectionReceived) {
							EndOfConnectionReceived = true;
							if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2) {
								ConnectingToEnemy = false;
								synchronized (notSendMessagesToClient) {
									notSendMessagesToClient.clear();
								}
								synchronized (lastCommands) {
									lastCommands.clear();
								}
							} else if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1) {

								Dialogs.HideDialog(Dialogs.Dlg_Disconnect);
								Dialogs.HideDialog(Dialogs.Dlg_Pause);
								synchronized (notSendMessagesToClient) {
									notSendMessagesToClient.clear();
								}
								synchronized (lastCommands) {
									lastCommands.clear();
								}

							}

							Variables.Busy = false;
						}
					}
					// The server ended the session. Ignored if already quitting; otherwise the
					// connection stops, the main menu opens, state is saved and the dialog is
					// shown from a separate thread.
					if (message.startsWith("Disconnect")) {
						
						Log.d("BattleShip", "Disconnect - 1");
						if (Quiting)
							return;
						Log.d("BattleShip", "Disconnect - 2");
						Stop();
						Log.d("BattleShip", "Disconnect - 3");
						MainActivity.ChangeState(Variables.STATE_MAINMENU);
						Log.d("BattleShip", "Disconnect - 4");
						MainActivity.SaveState(1);
						Log.d("BattleShip", "Disconnect - 5");
						(new Thread(new Runnable() {
							@Override
							public void run() {
								Dialogs.DialogMessage(R.string.Disconnected,
										R.string.ServerKicked);
								Log.d("BattleShip", "Disconnect - 6");							}
						})).start();
						return;
					}
				}
				} catch (Exception e) {
					// A parse error or other failure in any handler lands here and sends the UI to
					// the server menu.
					e.printStackTrace();
					MainActivity.ChangeState(Variables.STATE_SERVER_MENU);
				}
			}
		}).start();
	}

	// Смена режима игры; -1 и -2 серверу не отправляются
	protected boolean ChangeServerGametype(int newGametype, boolean WaitForServer) {
		// While quitting, nothing changes and true is returned.
		if (Quiting) return true;
		// The local mode changes before the server is told, so handlers that run meanwhile already
		// see it.
		Variables.SERVERGAMETYPE = newGametype;
		if (Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_STOPPING && Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_CONNECTING) {
			// The mode is padded to two digits, so mode 3 goes out as "State_03", awaiting an
			// answer.
			String state = String.valueOf(Variables.SERVERGAMETYPE);
			while (state.length() < 2)
				state = "0" + state;
			SendMessage("State_" + state, Message.ADDRESS_TCP_SERVER, true,"000");
		}
		// Polls every 500 ms for up to 30 s until Variables.SERVERGAMETYPE_ONSERVER equals the new
		// mode; a timeout returns false unless the local mode is STOPPING by then.
		if (WaitForServer) {
			int WaitTime = 30000;
			while (Variables.SERVERGAMETYPE_ONSERVER != newGametype && WaitTime > 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				WaitTime -= 500;
			}
			if (WaitTime <= 0 && Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_STOPPING)
				return false;
			else
				return true;
		} else
			return true;
	}

	/**
	 * Sends "BattleShip______", the version code padded to three digits (7 becomes "007"), '_' and
	 * the device's ANDROID_ID to the server without awaiting an answer; if the package is not
	 * found, the error is only logged.
	 */
	public void CheckVersion() {
		PackageInfo pInfo;
		try {
			pInfo = MainActivity.activity.getPackageManager().getPackageInfo(
					MainActivity.activity.getPackageName(), 0);
			String version = String.valueOf(pInfo.versionCode);
			while (version.length() < 3)
				version = "0" + version;
			String deviceID = Settings.Secure.getString(
					MainActivity.activity.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			SendMessage("BattleShip______" + version + "_" + deviceID,
					Message.ADDRESS_TCP_SERVER, false, "000");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reader thread for one transport, chosen through TCP before start.
	 */
	private class ConnectedThread extends Thread {

		public boolean TCP = true;

		/**
		 * Creating a reader stops the previous PingThread through its Started flag, so that thread
		 * exits after its current sleep, and starts a new one.
		 */
		public ConnectedThread() {
			if (mPingThread != null)
				mPingThread.Started = false;
			mPingThread = new PingThread();
			mPingThread.Started = true;
			mPingThread.start();
		}

		/**
		 * Each ReadMessage call handles at most one TCP frame or one datagram, so the loop repeats
		 * until STATE changes.
		 */
		public void run() {
			while (STATE == STATE_CONNECTED) {
				ReadMessage(TCP);
			}
		}
	}

	/**
	 * Every second, resends the heads of both queues when they are due and sends keep-alives to
	 * the server and, during a match over UDP, to the opponent.
	 */
	private class PingThread extends Thread {

		public boolean Started = false;

		/**
		 * Only the head of a queue is timed, since later messages wait behind it, and each call
		 * takes 1000 ms off its timer. On expiry the timer restarts with the TCP or UDP interval
		 * and the message is resent while sendTimes lasts; once none remain, an unanswered server
		 * message sends the UI to the main menu and an opponent message sends it to the server
		 * menu.
		 */
		private void CheckBuffer(ArrayList<Message> buffer) {
			if (buffer.size() > 0) {
				Message firstMessage = buffer.get(0);
				firstMessage.timer -= 1000;
				if (firstMessage.timer <= 0) {
					if (firstMessage.isTCP()) {
						firstMessage.timer = Config.WaitTimeToSendAgainTCP;
					} else {
						firstMessage.timer = Config.WaitTimeToSendAgainUDP;
					}
					if (firstMessage.sendTimes > 0) {
						firstMessage.sendTimes--;
						if (firstMessage.isTCP()) {
							if (firstMessage.toServer() && Dialogs.Dlg_FindGame != null) {
							}
							try {
								Log.d("BattleShip", "Sending again (TCP): "
										+ firstMessage.text);
								// Writes directly rather than through Send, so the server
								// keep-alive countdown is not reset.
								outToServer.writeBytes(firstMessage.text);
							} catch (Exception e) {
								// Ошибка записи - соединение потеряно
								connectionLost();
								e.printStackTrace();
							}
						} else {
							byte sendData[] = firstMessage.text.getBytes();
							try {
								Log.d("BattleShip", "Sending again (UDP): "
										+ firstMessage.text);
								// While the search dialog exists, its title is set to the
								// connecting text whenever the opponent is reached over either UDP
								// address.
								if (Dialogs.Dlg_FindGame != null) {
									MainActivity.activity.runOnUiThread(new Runnable() {
										public void run() {
											if (ADDRESS_ENEMY == Message.ADDRESS_UDP_CLIENT_INTERNAL)
												Dialogs.Dlg_FindGame
														.setTitle(MainActivity.activity.getResources()
																.getString(R.string.Connecting));											
											else if (ADDRESS_ENEMY == Message.ADDRESS_UDP_CLIENT_EXTERNAL)
												Dialogs.Dlg_FindGame
														.setTitle(MainActivity.activity.getResources()
																.getString(R.string.Connecting));
										}
									});
								}
								DatagramPacket port = null;
								if (firstMessage.ADDRESS == Message.ADDRESS_UDP_CLIENT_EXTERNAL)
									port = new DatagramPacket(sendData,
											sendData.length,
											UDP_Enemy_External_Address);
								else if (firstMessage.ADDRESS == Message.ADDRESS_UDP_CLIENT_INTERNAL)
									port = new DatagramPacket(sendData,
											sendData.length,
											UDP_Enemy_Internal_Address);
									if (firstMessage.ADDRESS == Message.ADDRESS_UDP_CLIENT_EXTERNAL)
										Log.d("BattleShip", "Sending again to "
												+ UDP_Enemy_External_Address
														.toString());						
									else if (firstMessage.ADDRESS == Message.ADDRESS_UDP_CLIENT_INTERNAL)
										Log.d("BattleShip", "Sending again to "
											+ UDP_Enemy_Internal_Address
													.toString());
								
								
									// Sent three times, like a first UDP send.
									socketUDP.send(port); 
									socketUDP.send(port);
									socketUDP.send(port);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						Log.d("BattleShip", "Message not send");
						Log.d("BattleShip", "Message: " + firstMessage.text);
						if (firstMessage.toServer()) {
							MainActivity.ChangeState(Variables.STATE_MAINMENU);
						} else {
							MainActivity.ChangeState(Variables.STATE_SERVER_MENU);
						}
					}
				}
			}
		}

		public void run() {

			// The loop ends when this thread is replaced or the connection stops.
			while (Started && STATE == STATE_CONNECTED) {

				Functions.Sleep(1000);
				
				// Each queue is checked under its own lock, the same one that SendMessage and the
				// answer handler use.
				synchronized (notSendMessagesToClient) {
					CheckBuffer(notSendMessagesToClient);
				}
				synchronized (notSendMessagesToServer) {
					CheckBuffer(notSendMessagesToServer);
				}

				if (NextPingServer <= 0) {
					SendMessage("IAmHere", Message.ADDRESS_TCP_SERVER, false, "000");
					if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1 || Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2)
						NextPingServer = Config.PingWaitSVInGame;
					else
						NextPingServer = Config.PingWaitSV;
				} else
					NextPingServer -= 1000;

				// No keep-alive goes to the opponent while traffic to it runs over the server
				// connection.
				if (ADDRESS_ENEMY == Message.ADDRESS_TCP_CLIENT)
					continue;
				// "IAmHere!" is sent only during a match, and sending it also clears
				// Variables.Busy.
				if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1 || Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2) {
					if (NextPingEnemy <= 0) {
						Variables.Busy = false;
						SendMessage("IAmHere!", ADDRESS_ENEMY, false, "000");
						NextPingEnemy = Config.PingWaitEnemy;
					} else
						NextPingEnemy -= 1000;
				}
			}
		}
	}

	/**
	 * True only between a successful connect and Stop or a failed connect.
	 */
	public boolean isConnected() {
		return STATE == STATE_CONNECTED;
	}
};
