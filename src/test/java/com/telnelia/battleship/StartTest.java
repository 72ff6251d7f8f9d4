/*
 * Starts the game through Phone and checks the startup order: the textures load while the state is
 * still STATE_STOPPED, and then the main menu comes up with its buttons and Exit visible and the
 * nation buttons gone.
 */
package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void splashThenMainMenu() {
		Phone.start();
		assertTrue(Phone.waitFor(() -> Textures.Yellow_Square != null, 30000));
		assertEquals(Variables.STATE_STOPPED, Variables.STATE);
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_MAINMENU, 30000));
		// Phone's surface reports a width of 800, and the game's screen width must match it.
		assertEquals(800, Variables.ScreenWidth);
		assertEquals(View.VISIBLE, MainActivity.Buttons_Menu.getVisibility());
		assertEquals(View.VISIBLE, MainActivity.activity.findViewById(R.id.Exit).getVisibility());
		assertEquals(View.GONE, MainActivity.Buttons_Nation.getVisibility());
	}
}
