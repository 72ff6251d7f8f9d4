// Stand-in for the game's online server, which cannot be had here: a plain server that does only
// what the game's ServerManager needs from it. It listens on TCP port 6993 of this machine, answers
// the version hello with the client's address, pairs two clients that look for the same kind of
// game (duel or tournament), passes the frames meant for the opponent on to the paired client and
// tells a partner when the other leaves. Run it with: java stubs/GameServer.java [port]
//
// A frame, both ways: char 1, "_", a 4-digit length (text length + 11), "_", the sender's 3-digit
// message number (000: no answer wanted), "_", the 3-digit number this frame answers, "_", "S"
// for the server or "_" for the opponent, "_", the text, char 2.

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GameServer {
	static final List<Client> clients = new ArrayList<Client>();
	static int lastNumber = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6993;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("game server listening on port " + port);
			while (true)
				new Client(server.accept()).start();
		}
	}

	/** The server numbers its own frames from 001 to 300. */
	static synchronized String nextNumber() {
		lastNumber = lastNumber % 300 + 1;
		return String.format("%03d", lastNumber);
	}

	static String frame(String number, String answer, String text) {
		return "\u0001_" + String.format("%04d", text.length() + 11) + "_" + number + "_" + answer + "_S_" + text
				+ "\u0002";
	}

	static class Client extends Thread {
		final Socket socket;
		final OutputStream out;
		final String address;
		String state = "00";
		Client partner;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
			address = socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "/";
		}

		public void run() {
			int online;
			synchronized (clients) {
				clients.add(this);
				online = clients.size();
			}
			System.out.println(address + " connected");
			send("Message_Welcome! Players online: " + online);
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				for (String frame = read(in); frame != null; frame = read(in))
					handle(frame);
			} catch (IOException e) {
			}
			leave();
			synchronized (clients) {
				clients.remove(this);
			}
			close();
			System.out.println(address + " disconnected");
		}

		/** The next whole frame, or null when the connection has closed. */
		static String read(InputStream in) throws IOException {
			int c;
			do
				c = in.read();
			while (c != 1 && c != -1);
			byte[] head = in.readNBytes(6);
			if (c == -1 || head.length < 6)
				return null;
			int length = Integer.parseInt(new String(head, 1, 4, StandardCharsets.ISO_8859_1));
			byte[] rest = in.readNBytes(length);
			if (rest.length < length)
				return null;
			return "\u0001" + new String(head, StandardCharsets.ISO_8859_1)
					+ new String(rest, StandardCharsets.ISO_8859_1);
		}

		void handle(String frame) {
			String number = frame.substring(7, 10);
			boolean toServer = frame.charAt(15) == 'S';
			String text = frame.substring(17, frame.length() - 1);
			if (!toServer) {
				Client other = partner;
				if (other != null)
					other.write(frame);
				return;
			}
			if (!number.equals("000"))
				write(frame("000", number, "Ok"));
			if (text.startsWith("BattleShip"))
				send("YourNumber_" + address);
			else if (text.startsWith("State_"))
				changeState(text.substring(6));
			else if (text.startsWith("Leave"))
				leave();
			else if (text.startsWith("Disconnect")) {
				leave();
				close();
			}
		}

		/** Two clients both looking for a duel (11), or both for a tournament (21), are paired. */
		void changeState(String newState) {
			synchronized (clients) {
				state = newState;
				if (!state.equals("11") && !state.equals("21"))
					return;
				if (partner != null && partner.partner == this)
					partner.partner = null;
				partner = null;
				for (Client other : clients)
					if (other != this && other.partner == null && other.state.equals(state)) {
						partner = other;
						other.partner = this;
						break;
					}
			}
			if (partner != null) {
				partner.send("Run_" + address);
				send("Run_" + partner.address);
			}
		}

		/** Tells the partner that this client has left, and unpairs them. */
		void leave() {
			Client other;
			synchronized (clients) {
				other = partner;
				partner = null;
				if (other != null && other.partner == this)
					other.partner = null;
				else
					other = null;
			}
			if (other != null)
				other.send("Leave");
		}

		void send(String text) {
			write(frame(nextNumber(), "000", text));
		}

		synchronized void write(String frame) {
			try {
				out.write(frame.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			} catch (IOException e) {
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
