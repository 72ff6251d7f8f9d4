/*
 * Presses Exit from the menu and checks the shutdown: both managers null, textures unloaded, both
 * threads stopped, state STOPPED, the activity finishing, and the back sound option stored. A
 * security manager records the System.exit status and throws, so the test run goes on.
 */
package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest {
	/**
	 * Volatile, because it is set wherever exit is called and read by the polling wait.
	 */
	static volatile int exitStatus = -1;

	@Test
	@SuppressWarnings("removal")
	public void exitTearsDownFinishesAndEnds() {
		Phone.toMenu();
		// getBoolean below defaults to true, so a stored false shows that this option was saved on
		// exit.
		Variables.Option_EnabledBackSounds = false;
		// The test JVM stays: the game's System.exit is caught and its status kept.
		System.setSecurityManager(new SecurityManager() {
			// The empty override allows every other permission, including removing this manager in
			// allowExit.
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit");
			}
		});
		assertTrue(Phone.press("Exit"));
		assertTrue(Phone.waitFor(() -> exitStatus == 0, 10000));
		assertTrue(Variables.Stopping_Can);
		assertNull(MainActivity.bluetoothManager);
		assertNull(MainActivity.serverManager);
		assertFalse(Textures.Loaded);
		assertFalse(MainActivity.gameView.gameThread.Started || MainActivity.gameView.backgroundThread.Started);
		assertEquals(Variables.STATE_STOPPED, Variables.STATE);
		assertTrue(Phone.waitFor(() -> MainActivity.activity.isFinishing(), 5000));
		SharedPreferences prefs = MainActivity.activity.getSharedPreferences("BattleShip", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("EnabledBackSound", true));
	}

	@After
	@SuppressWarnings("removal")
	public void allowExit() {
		// Removes the manager, which makes System.exit work again for the rest of the run.
		System.setSecurityManager(null);
	}
}
