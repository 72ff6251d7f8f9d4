package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The frames the game sends and takes, with the server and over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

	/** The server's side of one client's connection, played by the test. */
	static class Server {
		final ServerSocket listening;
		Socket client;
		final StringBuilder buffer = new StringBuilder();
		final List<String> frames = Collections.synchronizedList(new ArrayList<String>());

		Server() throws Exception {
			listening = new ServerSocket();
			listening.setReuseAddress(true);
			listening.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 6993));
			listening.setSoTimeout(1);
		}

		/** The frames whose text starts with prefix, each as NNN_AAA_X_text. */
		List<String> got(String prefix) {
			try {
				if (client == null)
					client = listening.accept();
				InputStream in = client.getInputStream();
				while (in.available() > 0)
					buffer.append((char) in.read());
			} catch (java.net.SocketTimeoutException e) {
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			for (String frame = OnlineTest.Peer.cut(buffer); frame != null; frame = OnlineTest.Peer.cut(buffer)) {
				assertEquals('\u0002', frame.charAt(frame.length() - 1));
				frames.add(frame.substring(0, frame.length() - 1));
			}
			List<String> found = new ArrayList<String>();
			for (String frame : frames)
				if (frame.substring(10).startsWith(prefix))
					found.add(frame);
			return found;
		}

		void send(String number, String answer, String text) throws Exception {
			client.getOutputStream().write(String.format("\u0001_%04d_%s_%s_S_%s\u0002", text.length() + 11, number,
					answer, text).getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	public void framesWithTheServerAndOverBluetooth() throws Exception {
		Phone.toMenu();

		// The server: the version hello, then the numbered State frame, sent again until answered.
		Server server = new Server();
		assertTrue(Phone.press("Online"));
		assertTrue(Phone.waitFor(() -> server.got("BattleShip").size() == 1, 15000));
		String hello = server.got("BattleShip").get(0);
		assertTrue(hello, hello.matches("000_000_S_BattleShip______001_.*"));
		server.send("001", "000", "YourNumber_127.0.0.1:1/");
		assertTrue(Phone.waitFor(() -> server.got("Ok").size() == 1 && server.got("State_00").size() == 1, 5000));
		assertEquals("000_001_S_Ok", server.got("Ok").get(0));
		String state = server.got("State_00").get(0);
		assertTrue(state, state.matches("4\\d\\d_000_S_State_00"));
		assertTrue(MainActivity.serverManager.notSendMessagesToServer.size() > 0);
		assertTrue(Phone.waitFor(() -> Collections.frequency(server.got("State_00"), state) == 2, 8000));
		// The answer removes it, and the next waiting frame (the menu's own State) goes out.
		server.send("000", state.substring(0, 3), "Ok");
		assertTrue(Phone.waitFor(() -> !last(server.got("State_00")).equals(state), 8000));
		server.send("000", last(server.got("State_00")).substring(0, 3), "Ok");
		assertTrue(Phone.waitFor(() -> MainActivity.serverManager.notSendMessagesToServer.isEmpty(), 5000));

		// A repeated number is answered again but not acted on twice.
		server.send("002", "000", "Message_first");
		server.send("002", "000", "Message_again");
		assertTrue(Phone.waitFor(() -> server.got("Ok").size() == 3, 5000));
		Phone.idle(500);
		assertEquals(1, MainActivity.Layout_Messages.getChildCount());
		server.send("003", "000", "Message_second");
		assertTrue(Phone.waitFor(() -> MainActivity.Layout_Messages.getChildCount() == 2, 5000));

		// Leaving the server: back, Yes, and the client says Disconnect and goes to the menu.
		Phone.back();
		assertTrue(Dialogs.Dlg_DisconnectFromServer.isShowing());
		assertTrue(Phone.press("Yes"));
		assertTrue(Phone.waitFor(() -> server.got("Disconnect").size() > 0 && Variables.STATE == Variables.STATE_MAINMENU,
				10000));
		assertTrue(!MainActivity.serverManager.isConnected());

		// Bluetooth: the same rules over the other phone's socket.
		assertTrue(Phone.press("Bluetooth"));
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_BLUETOOTH_MENU, 5000));
		Phone.tap(270, 150);
		assertTrue(Phone.waitFor(() -> BluetoothTest.serverSocket() != null, 5000));
		BluetoothTest.Peer peer = new BluetoothTest.Peer(shadowOf(BluetoothTest.serverSocket())
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
		peer.answering = false;
		assertTrue(Phone.waitFor(() -> peer.got("AreYouReady_"), 5000));
		String ready = peer.frames.get(0);
		assertTrue(ready, ready.matches("_101_000_AreYouReady_\\d{10}"));
		assertEquals(1, MainActivity.bluetoothManager.notSendMessages.size());
		assertTrue(Phone.waitFor(() -> peer.got("AreYouReady_") && peer.frames.lastIndexOf(ready) > 0, 5000));
		// The answer removes it; what waited behind it goes out and is answered in turn.
		peer.write("\u0001_0011_000_101_Ok");
		peer.answering = true;
		assertTrue(Phone.waitFor(() -> peer.got("AreYouReady_") && MainActivity.bluetoothManager.notSendMessages.isEmpty(), 5000));

		peer.send(150, "NationChosen_2");
		peer.send(150, "NationChosen_3");
		assertTrue(Phone.waitFor(() -> peer.got("Ok") && Collections.frequency(peer.frames, "_000_150_Ok") == 2, 5000));
		Phone.idle(300);
		assertEquals(2, Variables.Game_EnemyNation);
		peer.send(151, "NationChosen_3");
		assertTrue(Phone.waitFor(() -> Variables.Game_EnemyNation == 3, 5000));
	}

	static String last(List<String> frames) {
		return frames.get(frames.size() - 1);
	}
}
