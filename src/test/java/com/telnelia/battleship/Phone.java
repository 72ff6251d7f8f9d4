package com.telnelia.battleship;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone that runs the game: Robolectric plays the host. It starts MainActivity in landscape
 * with an 800 x 480 game surface, Bluetooth on and discoverable, and the store's billing bound
 * to the unpaid stand-in from stubs/, then acts on the lines typed on standard input (see README).
 * The tests start the game through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	static final int WIDTH = 800, HEIGHT = 480;
	static ActivityController<MainActivity> controller;
	static MainActivity activity;
	static Bitmap frame, views;
	static final List<Intent> OPENED = new ArrayList<Intent>();
	static long nextFrame;

	public static void main(String[] args) {
		for (Failure failure : JUnitCore.runClasses(Phone.class).getFailures())
			System.out.println(failure.getTrace());
		System.exit(0);
	}

	@Test
	public void run() throws Exception {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String line = in.readLine(); line != null; line = in.readLine())
						lines.put(line);
				} catch (Exception e) {
				}
				lines.add("quit");
			}
		});
		reader.setDaemon(true);
		reader.start();

		start();
		if (waitFor(() -> Variables.STATE == Variables.STATE_MAINMENU, 60000))
			System.out.println("ready: the main menu shows");
		while (true) {
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			idle(20);
			if (line == null || line.trim().isEmpty())
				continue;
			String[] w = line.trim().split("\\s+");
			try {
				switch (w[0]) {
				case "quit":
					return;
				case "tap":
					tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
					break;
				case "drag":
					drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
							Integer.parseInt(w[4]));
					break;
				case "press":
					if (!press(w[1]))
						System.out.println("no such button on the screen: " + w[1]);
					break;
				case "back":
					back();
					break;
				case "menu":
					activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
					break;
				case "pause":
					leave();
					break;
				case "resume":
					comeBack();
					break;
				case "wait":
					idle(Long.parseLong(w[1]));
					break;
				case "shot":
					shot(w[1]);
					System.out.println("shot: " + w[1]);
					break;
				default:
					System.out.println("cannot read: " + line);
				}
			} catch (RuntimeException e) {
				System.out.println("cannot read: " + line);
			}
		}
	}

	/** Switches the phone on and starts the game, as a tap on its icon does. */
	static void start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", UnpaidBillingService.class.getName()),
				new UnpaidBillingService());
		// The phone's media player plays the music: a minute long, then again from the start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		surface(true);
	}

	/** Starts the game and waits for its main menu. */
	static void toMenu() {
		start();
		org.junit.Assert.assertTrue(waitFor(() -> Variables.STATE == Variables.STATE_MAINMENU, 60000));
	}

	/** From the main menu to the nation list of a game against the bot, scrolled to its start. */
	static void toNations() {
		org.junit.Assert.assertTrue(press("Android"));
		org.junit.Assert.assertTrue(waitFor(() -> Variables.STATE == Variables.STATE_NATIONCHOISE, 5000));
		idle(1500);
	}

	/** The phone's screen surface appears (true) or goes away (false). */
	static void surface(boolean created) {
		SurfaceHolder holder = MainActivity.gameView.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(MainActivity.gameView).getFakeSurfaceHolder().getCallbacks())
			if (created) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
			} else
				callback.surfaceDestroyed(holder);
	}

	/** Leaves the app for another one. */
	static void leave() {
		controller.pause().stop();
		surface(false);
		idle(100);
	}

	/** Comes back to the app. */
	static void comeBack() {
		controller.restart().resume();
		surface(true);
		idle(100);
	}

	/** Lets the phone run for ms: the main looper works off what the game's threads post. */
	static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (System.currentTimeMillis() >= nextFrame && MainActivity.rootView != null) {
				drawFrame();
				drawViews();
				nextFrame = System.currentTimeMillis() + 100;
			}
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (opened != null) {
				System.out.println("opens: " + opened);
				OPENED.add(opened);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		} while (System.currentTimeMillis() < end);
	}

	static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			idle(20);
		}
		return true;
	}

	static void touch(int action, long down, int x, int y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		Dialog dialog = shownDialog();
		if (dialog != null)
			dialog.getWindow().getDecorView().dispatchTouchEvent(event);
		else
			activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A short touch at x, y. */
	static void tap(int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		idle(60);
		touch(MotionEvent.ACTION_UP, down, x, y);
		idle(200);
	}

	/** Touch down, hold about half a second, move in steps and let go. */
	static void drag(int x1, int y1, int x2, int y2) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x1, y1);
		idle(500);
		for (int step = 1; step <= 10; step++) {
			touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10);
			idle(30);
		}
		touch(MotionEvent.ACTION_UP, down, x2, y2);
		idle(300);
	}

	/** A click on the shown view with that id, in a dialog on top first. */
	static boolean press(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		Dialog dialog = shownDialog();
		View view = id == 0 ? null
				: dialog != null ? dialog.findViewById(id) : activity.findViewById(id);
		if (view == null || !view.isShown())
			return false;
		view.performClick();
		idle(200);
		return true;
	}

	static void back() {
		Dialog dialog = shownDialog();
		if (dialog != null)
			dialog.onBackPressed();
		else
			activity.onBackPressed();
		idle(200);
	}

	static Dialog shownDialog() {
		Dialog[] dialogs = { Dialogs.Dlg_LeavingServer, Dialogs.Dlg_ConnectingToServer, Dialogs.Dlg_FindGame,
				Dialogs.Dlg_Pause, Dialogs.Dlg_NoUnPause, Dialogs.Dlg_Disconnect, Dialogs.Dlg_DisconnectFromServer,
				Dialogs.Dlg_Message, Dialogs.Dlg_SoundSettings, Dialogs.Dlg_Surrender, Dialogs.Dlg_Connecting,
				Dialogs.Dlg_Ship };
		for (Dialog dialog : dialogs)
			if (dialog != null && dialog.isShowing())
				return dialog;
		return null;
	}

	/** The whole screen as the player sees it now: the game's frame, the views, a dialog on top. */
	static void shot(String file) throws Exception {
		Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		if (frame != null)
			canvas.drawBitmap(frame, 0, 0, null);
		if (views != null)
			canvas.drawBitmap(views, 0, 0, null);
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Draws the game surface's frame under the holder's lock, as GameThread does with the canvas
	 * that a phone's lockCanvas gives; a frame that fails is skipped, as there.
	 */
	static void drawFrame() {
		if (!Textures.Loaded || MainActivity.gameView.background == null)
			return;
		if (frame == null)
			frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		synchronized (MainActivity.gameView.getHolder()) {
			try {
				MainActivity.gameView.gameThread.draw(new Canvas(frame));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws the views over the game surface and a dialog on top, as the phone's screen does every
	 * frame; drawing is also what moves a scrolling list on.
	 */
	static void drawViews() {
		if (views == null)
			views = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		views.eraseColor(0);
		Canvas canvas = new Canvas(views);
		MainActivity.rootView.draw(canvas);
		Dialog dialog = shownDialog();
		if (dialog != null) {
			View decor = dialog.getWindow().getDecorView();
			decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.AT_MOST));
			decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
			canvas.translate((WIDTH - decor.getWidth()) / 2, (HEIGHT - decor.getHeight()) / 2);
			decor.draw(canvas);
		}
	}
}
