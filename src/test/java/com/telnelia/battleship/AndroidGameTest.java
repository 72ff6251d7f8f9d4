/*
 * Plays one whole game against the bot through taps and button presses: nation 0, the Hard bot,
 * automatic arrangement, then shots at every cell until the end screen, and back to nation choice.
 * Each step is timed by polling the static game state in Variables and MainActivity.gameView.
 */
package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidGameTest {

	@Test
	public void playsAGameAgainstTheBotToTheEndScreen() throws Exception {
		Phone.toMenu();
		Phone.toNations();
		// A tap where the nation screen shows nothing leaves the game free for the next touch.
		Phone.tap(400, 100);
		assertTrue(Phone.waitFor(() -> !Variables.Busy, 2000));
		Phone.tap(170, 370);
		// The tap at 170,370 lands on the first avatar, nation 0.
		assertEquals(0, Variables.Game_PlayerNation);
		assertTrue(Phone.press("Hard"));
		// The Hard button sets bot difficulty 3.
		assertEquals(3, Variables.Game_BotDifficulty);
		assertTrue(Phone.press("Next"));
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_ARRANGE, 5000));
		assertTrue(Phone.press("Auto"));
		// Auto fills the big field with all ten ships.
		assertEquals(10, MainActivity.gameView.FieldBig.ships.size());
		assertTrue(Phone.press("PlayGame"));
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_GAME, 5000));
		assertNotEquals(-1, Variables.Game_EnemyNation);
		// Once play starts, the arranged fleet sits on the small field and the enemy nation is no
		// longer -1.
		assertEquals(10, MainActivity.gameView.FieldSmall.ships.size());

		// Fires at the cells in turn, each once the last shot and the bot's answer have played out.
		for (int cell = 0; cell < 100 && Variables.STATE == Variables.STATE_GAME; cell++) {
			settle();
			// Cells go row by row; for example, cell 23 gives i = 3 and j = 2.
			int i = cell % 10, j = cell / 10;
			// Skips cells already shown, such as the ring revealed around a sunk ship, and stops
			// once the game has ended.
			if (Variables.STATE == Variables.STATE_GAME && !MainActivity.gameView.FieldBig.Cells[i][j].Visible) {
				// The 5 pixel offset puts the tap inside the cell rather than on its border.
				Phone.tap(Variables.Game_FieldBigStartX + Variables.Game_CellBigSize * i + 5,
						Variables.Game_FieldBigStartY + Variables.Game_CellBigSize * j + 5);
				assertTrue(MainActivity.gameView.FieldBig.Cells[i][j].Visible);
			}
		}
		// At most 100 shots, so the game must have ended by then.
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_AFTERGAME, 15000));
		// One game gives exactly one point, to whichever side won.
		assertEquals(1, Variables.Game_PlayerScore + Variables.Game_EnemyScore);
		assertEquals(Variables.Game_PlayerWon ? 1 : 0, Variables.Game_PlayerScore);

		// The end screen is tapped only after WaitTime has counted down to zero.
		assertTrue(Phone.waitFor(() -> MainActivity.gameView.WaitTime == 0, 5000));
		Phone.tap(400, 240);
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_NATIONCHOISE, 5000));
	}

	/**
	 * Waits until nothing is busy, the shot animation is over, and it is the player's turn or the
	 * game is over. It waits again if Busy turns true within 250 ms, so a bot move that starts
	 * just after the first wait is not missed.
	 */
	static void settle() {
		do
			assertTrue(Phone.waitFor(() -> !Variables.Busy && MainActivity.gameView.AfterShootTime == 0
					&& (Variables.Game_PlayerTurn || Variables.STATE != Variables.STATE_GAME), 60000));
		while (Phone.waitFor(() -> Variables.Busy, 250));
	}
}
