package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {
	Process server;

	/** The other player, played by the test: TCP to the server, UDP to the app. */
	static class Peer {
		final Socket tcp;
		final DatagramSocket udp;
		final StringBuilder buffer = new StringBuilder();
		final List<String> received = new ArrayList<String>();
		InetSocketAddress app;
		int number = 500;

		Peer() throws Exception {
			tcp = new Socket("game-server.example", 6993);
			udp = new DatagramSocket(tcp.getLocalPort(), tcp.getLocalAddress());
			udp.setSoTimeout(1);
		}

		static String frame(String number, String answer, String mark, String text) {
			return String.format("\u0001_%04d_%s_%s_%s_%s\u0002", text.length() + 11, number, answer, mark, text);
		}

		void toServer(String text) throws Exception {
			tcp.getOutputStream().write(frame(String.format("%03d", ++number), "000", "S", text)
					.getBytes(StandardCharsets.ISO_8859_1));
		}

		void toApp(String text) throws Exception {
			byte[] data = frame(String.format("%03d", ++number), "000", "_", text).getBytes(StandardCharsets.ISO_8859_1);
			udp.send(new DatagramPacket(data, data.length, app));
		}

		/** Takes in the frames from the server and the app, answering the numbered ones with Ok. */
		boolean got(String prefix) {
			try {
				InputStream in = tcp.getInputStream();
				while (in.available() > 0)
					buffer.append((char) in.read());
				byte[] data = new byte[256];
				while (app != null) {
					DatagramPacket packet = new DatagramPacket(data, data.length);
					try {
						udp.receive(packet);
					} catch (SocketTimeoutException e) {
						break;
					}
					take(new String(data, 0, packet.getLength(), StandardCharsets.ISO_8859_1), true);
				}
				take("", false);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			for (String text : received)
				if (text.startsWith(prefix))
					return true;
			return false;
		}

		/** Takes the next whole server-format frame off the buffer, as NNN_AAA_X_text and char 2. */
		static String cut(StringBuilder from) {
			int start = from.indexOf("\u0001");
			if (start == -1 || from.length() < start + 7)
				return null;
			int length = Integer.parseInt(from.substring(start + 2, start + 6));
			if (from.length() < start + 7 + length)
				return null;
			String frame = from.substring(start + 7, start + 7 + length);
			from.delete(0, start + 7 + length);
			return frame;
		}

		void take(String udpFrame, boolean fromApp) throws Exception {
			StringBuilder from = fromApp ? new StringBuilder(udpFrame) : buffer;
			for (String frame = cut(from); frame != null; frame = cut(from)) {
				String number = frame.substring(0, 3);
				String text = frame.substring(10, frame.length() - 1);
				if (!number.equals("000")) {
					String mark = Integer.parseInt(number) <= 300 ? "S" : "_";
					byte[] ok = frame("000", number, mark, "Ok").getBytes(StandardCharsets.ISO_8859_1);
					if (fromApp)
						udp.send(new DatagramPacket(ok, ok.length, app));
					else
						tcp.getOutputStream().write(ok);
				}
				if (text.startsWith("Run_"))
					app = new InetSocketAddress("127.0.0.1",
							Integer.parseInt(text.substring(text.indexOf(':') + 1, text.indexOf('/'))));
				received.add(text);
			}
		}
	}

	@Test
	public void connectsReachesTheServerMenuAndIsPairedWithAnotherPlayer() throws Exception {
		server = new ProcessBuilder("java", "stubs" + File.separator + "GameServer.java").redirectErrorStream(true)
				.redirectOutput(new File("target/game-server.log")).start();
		assertTrue(Phone.waitFor(() -> {
			try (Socket probe = new Socket("127.0.0.1", 6993)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 30000));

		Phone.toMenu();
		assertTrue(Phone.press("Online"));
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_SERVER_MENU
				&& MainActivity.Layout_Messages.getChildCount() == 1, 15000));
		assertTrue(MainActivity.serverManager.isConnected());
		assertEquals(View.VISIBLE, MainActivity.Buttons_ServerFreeMain.getVisibility());
		assertTrue(((TextView) MainActivity.Layout_Messages.getChildAt(0)).getText().toString().startsWith("Welcome"));
		// The State frame was answered: nothing waits for the server any more.
		assertTrue(Phone.waitFor(() -> MainActivity.serverManager.notSendMessagesToServer.isEmpty(), 5000));

		// The duel crest, Play, and Cancel in the looking-for-opponent dialog.
		Phone.tap(450, 180);
		assertTrue(Phone.press("Play"));
		assertEquals(Variables.SERVERGAMETYPE_SEARCHING1, Variables.SERVERGAMETYPE);
		assertTrue(Dialogs.Dlg_FindGame.isShowing());
		assertTrue(Phone.press("Ok"));
		assertEquals(Variables.SERVERGAMETYPE_INMENU, Variables.SERVERGAMETYPE);

		// A second player looks for a duel too: the server pairs them and they meet over UDP.
		Peer peer = new Peer();
		peer.toServer("BattleShip______001_peer");
		peer.toServer("State_11");
		Phone.tap(450, 180);
		assertTrue(Phone.press("Play"));
		assertTrue(Phone.waitFor(() -> peer.got("Run_") && peer.got("Hello_U"), 10000));
		peer.toApp("OkHello_U");
		assertTrue(Phone.waitFor(() -> peer.got("AreYouReady_"), 10000));
		// The other player leaves and looks again: the app greets the new match over UDP afresh.
		peer.toServer("Leave");
		assertTrue(Phone.waitFor(() -> !MainActivity.serverManager.ConnectingToEnemy, 10000));
		peer.received.clear();
		peer.toServer("State_11");
		assertTrue(Phone.waitFor(() -> peer.got("Run_") && peer.got("Hello_U"), 10000));
		peer.toApp("OkHello_U");
		assertTrue(Phone.waitFor(() -> peer.got("AreYouReady_"), 10000));
		peer.toApp("AreYouReady_0000000000");
		assertTrue(Phone.waitFor(() -> peer.got("IAmReady"), 10000));
		peer.toApp("IAmReady");
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_NATIONCHOISE, 10000));
		assertEquals(Variables.SERVERGAMETYPE_INGAME1, Variables.SERVERGAMETYPE);
		assertTrue(Phone.waitFor(() -> MainActivity.Timer.getVisibility() == View.VISIBLE, 5000));
	}

	@After
	public void stopServer() throws InterruptedException {
		if (server != null)
			server.destroyForcibly().waitFor();
	}
}
