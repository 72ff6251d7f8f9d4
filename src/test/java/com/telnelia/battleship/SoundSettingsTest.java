/*
 * Opens the sound dialog from the main menu and checks how its three boxes set the options in
 * Variables. Each option keeps the player's own choice separately from whether it is in effect,
 * and leaving the dialog writes the choices to the "BattleShip" preferences.
 */
package com.telnelia.battleship;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundSettingsTest {

	@Test
	public void boxesChangeTheOptionsAndTheyAreKept() {
		Phone.toMenu();
		assertTrue(Phone.press("Sound"));
		assertTrue(Dialogs.Dlg_SoundSettings.isShowing());
		CheckBox enemy = (CheckBox) Dialogs.Dlg_SoundSettings.findViewById(R.id.EnemySounds);
		CheckBox music = (CheckBox) Dialogs.Dlg_SoundSettings.findViewById(R.id.BackSounds);
		assertTrue(enemy.isChecked() && music.isChecked());

		// Game sounds off takes the other two with it, keeping their own choice.
		assertTrue(Phone.press("EnemySounds"));
		assertFalse(Variables.Option_EnabledEnemySounds);
		// With game sounds off, all three options in effect are false and both boxes are disabled.
		// The music box shows unchecked, yet the music choice itself stays true.
		assertTrue(Phone.press("EnableSounds"));
		assertFalse(Variables.Option_GameSounds || Variables.Option_BackSounds || Variables.Option_EnemySounds);
		assertFalse(enemy.isEnabled() || music.isEnabled() || music.isChecked());
		assertTrue(Variables.Option_EnabledBackSounds);
		// Turning game sounds back on restores each choice: music comes back, while enemy sounds
		// stay off as chosen.
		assertTrue(Phone.press("EnableSounds"));
		assertTrue(Variables.Option_GameSounds && Variables.Option_BackSounds);
		assertFalse(Variables.Option_EnemySounds);
		assertTrue(music.isChecked() && !enemy.isChecked());

		// Leaving the dialog saves the options; the menu key brings it back.
		Phone.back();
		// The defaults are the opposite of the expected values, so a key that was never written
		// fails the check.
		SharedPreferences prefs = MainActivity.activity.getSharedPreferences("BattleShip", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("EnabledEnemySound", true));
		assertTrue(prefs.getBoolean("EnabledBackSound", false));
		Phone.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Phone.idle(200);
		assertTrue(Dialogs.Dlg_SoundSettings.isShowing());
	}
}
