package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothTest {

	/** The other phone, played by the test over the socket's far ends. */
	static class Peer {
		final OutputStream toApp;
		final InputStream fromApp;
		final StringBuilder buffer = new StringBuilder();
		final List<String> received = new ArrayList<String>(), frames = new ArrayList<String>();
		boolean answering = true;
		int number = 100;

		Peer(BluetoothSocket socket) {
			toApp = shadowOf(socket).getInputStreamFeeder();
			fromApp = shadowOf(socket).getOutputStreamSink();
		}

		void send(String text) {
			send(++number, text);
		}

		void send(int number, String text) {
			write(frame(number, text));
		}

		static String frame(int number, String text) {
			return String.format("\u0001_%04d_%03d_000_%s", text.length() + 9, number, text);
		}

		void write(String frame) {
			try {
				toApp.write(frame.getBytes(StandardCharsets.ISO_8859_1));
				toApp.flush();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		/** Takes in what the app sent, answering each numbered frame with an Ok. */
		boolean got(String prefix) {
			try {
				while (fromApp.available() > 0)
					buffer.append((char) fromApp.read());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			int start;
			while ((start = buffer.indexOf("\u0001")) != -1 && buffer.length() >= start + 6) {
				int length = Integer.parseInt(buffer.substring(start + 2, start + 6));
				if (buffer.length() < start + 6 + length)
					break;
				String frame = buffer.substring(start + 6, start + 6 + length);
				buffer.delete(0, start + 6 + length);
				if (answering && !frame.substring(1, 4).equals("000"))
					write("\u0001_0011_000_" + frame.substring(1, 4) + "_Ok");
				frames.add(frame);
				received.add(frame.substring(9));
			}
			for (String text : received)
				if (text.startsWith(prefix))
					return true;
			return false;
		}
	}

	@Test
	public void joinListsAFoundPhoneAndHostPlaysAPeerThroughTheHandshake() throws Exception {
		Phone.toMenu();
		assertTrue(Phone.press("Bluetooth"));
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_BLUETOOTH_MENU, 5000));

		// Join: the client picture starts a search, and a phone found shows in the list.
		Phone.tap(520, 150);
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_USERS, 5000));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertTrue(adapter.isDiscovering());
		assertEquals(activityString(R.string.Searching),
				((TextView) MainActivity.Layout_Search_Users.getChildAt(0)).getText().toString());
		BluetoothDevice peerPhone = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(peerPhone).setName("Peer phone");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peerPhone));
		assertTrue(Phone.waitFor(() -> MainActivity.Layout_Users.getChildCount() > 0, 5000));
		assertEquals("Peer phone", ((Button) MainActivity.Layout_Users.getChildAt(0)).getText().toString());
		// The phone found does not answer: the connecting dialog closes, and the list takes taps again.
		peerPhone.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		MainActivity.Layout_Users.getChildAt(0).performClick();
		assertTrue(Phone.waitFor(() -> MainActivity.bluetoothManager.STATE == BluetoothManager.STATE_NONE
				&& !Dialogs.Dlg_Connecting.isShowing(), 5000));
		Phone.back();
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_BLUETOOTH_MENU, 5000));

		// Host: the server picture leaves the app listening; the peer connects.
		Phone.tap(270, 150);
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_WAITING, 5000));
		assertEquals(View.VISIBLE, MainActivity.Buttons_Waiting.getVisibility());
		assertTrue(Phone.waitFor(() -> serverSocket() != null, 5000));
		Peer peer = new Peer(shadowOf(serverSocket()).deviceConnected(peerPhone));
		assertTrue(Phone.waitFor(() -> peer.got("AreYouReady_"), 5000));
		peer.send("AreYouReady_0000000000");
		assertTrue(Phone.waitFor(() -> peer.got("IAmReady"), 5000));
		peer.send("IAmReady");
		assertTrue(Phone.waitFor(() -> peer.got("IAmTooReady") && Variables.STATE == Variables.STATE_NATIONCHOISE, 5000));
		assertTrue(Variables.Game_PlayerTurn);

		// Nations (the peer's frame arrives in two pieces), arrangement, and a shot that the app answers.
		String nation = Peer.frame(++peer.number, "NationChosen_2");
		peer.write(nation.substring(0, 12));
		Phone.idle(300);
		peer.write(nation.substring(12));
		Phone.idle(1500);
		Phone.tap(170, 370);
		assertTrue(Phone.press("Next"));
		assertTrue(Phone.waitFor(() -> peer.got("NationChosen_0") && Variables.STATE == Variables.STATE_ARRANGE, 5000));
		assertEquals(2, Variables.Game_EnemyNation);
		assertTrue(Phone.press("Auto"));
		assertTrue(Phone.press("PlayGame"));
		assertTrue(Phone.waitFor(() -> peer.got("ArrangeComplete") && Variables.STATE == Variables.STATE_GAME, 5000));
		peer.send("ArrangeComplete");
		assertTrue(Phone.waitFor(() -> peer.got("ArrangeTooComplete") && Variables.OpponentReady, 5000));
		int x = 0, y = 0;
		while (MainActivity.gameView.FieldSmall.Cells[x][y].Engaged)
			x++;
		final String answer = String.format("Damage_%03d_%03d_F", x, y);
		peer.send(String.format("Attack_%03d_%03d", x, y));
		assertTrue(Phone.waitFor(() -> peer.got(answer), 5000));
		assertTrue(MainActivity.gameView.FieldSmall.Cells[x][y].Visible);
	}

	static String activityString(int id) {
		return MainActivity.activity.getString(id);
	}

	static BluetoothServerSocket serverSocket() {
		try {
			Field accept = BluetoothManager.class.getDeclaredField("mAcceptThread");
			accept.setAccessible(true);
			Object thread = accept.get(MainActivity.bluetoothManager);
			if (thread == null)
				return null;
			Field socket = thread.getClass().getDeclaredField("mmServerSocket");
			socket.setAccessible(true);
			return (BluetoothServerSocket) socket.get(thread);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
