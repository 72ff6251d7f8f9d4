/*
 * Checks that leaving the app and coming back keeps the game. This happens twice: once during
 * arrangement, and once in battle after one shot. Each time it compares a summary of the fleets,
 * the shown cell and the score. After PlayGame, the arranged fleet from the big field must appear
 * on the small field.
 */
package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseResumeTest {

	/**
	 * Describes each ship as type, V or H, last cell and health; for example, "4V0,3/4". The list
	 * is sorted so that the order of the ships does not matter.
	 */
	static List<String> fleet(Field field) {
		List<String> ships = new ArrayList<String>();
		for (Ship ship : field.ships)
			ships.add(ship.Type + (ship.Vertical ? "V" : "H") + ship.LastCellX + "," + ship.LastCellY + "/" + ship.Health);
		ships.sort(null);
		return ships;
	}

	@Test
	public void arrangedBoardAndBattleAreKeptAcrossLeavingTheApp() {
		Phone.toMenu();
		Phone.toNations();
		Phone.tap(170, 370);
		assertTrue(Phone.press("Next"));
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_ARRANGE, 5000));
		assertTrue(Phone.press("Auto"));
		List<String> arranged = fleet(MainActivity.gameView.FieldBig);

		Phone.leave();
		Phone.comeBack();
		// Coming back reloads the textures, hence the long wait before the buttons show.
		assertTrue(Phone.waitFor(() -> Textures.Loaded && Variables.STATE == Variables.STATE_ARRANGE
				&& MainActivity.Buttons_Arrange.getVisibility() == View.VISIBLE, 30000));
		assertEquals(arranged, fleet(MainActivity.gameView.FieldBig));
		assertTrue(Phone.press("PlayGame"));
		assertTrue(Phone.waitFor(() -> Variables.STATE == Variables.STATE_GAME, 5000));
		assertEquals(arranged, fleet(MainActivity.gameView.FieldSmall));

		assertTrue(Phone.waitFor(() -> !Variables.Busy && Variables.Game_PlayerTurn, 5000));
		// Fires at cell 0,0; the 5 pixel offset keeps the tap inside it.
		Phone.tap(Variables.Game_FieldBigStartX + 5, Variables.Game_FieldBigStartY + 5);
		assertTrue(Phone.waitFor(() -> !Variables.Busy && Variables.Game_PlayerTurn
				&& MainActivity.gameView.AfterShootTime == 0, 60000));
		Phone.idle(300);
		List<String> mine = fleet(MainActivity.gameView.FieldSmall), theirs = fleet(MainActivity.gameView.FieldBig);
		int score = Variables.Game_PlayerScore;

		Phone.leave();
		Phone.comeBack();
		assertTrue(Phone.waitFor(() -> Textures.Loaded && Variables.STATE == Variables.STATE_GAME
				&& MainActivity.Replay.getVisibility() == View.VISIBLE, 30000));
		// The shot cell must still be shown after coming back.
		assertTrue(MainActivity.gameView.FieldBig.Cells[0][0].Visible);
		assertEquals(mine, fleet(MainActivity.gameView.FieldSmall));
		assertEquals(theirs, fleet(MainActivity.gameView.FieldBig));
		assertEquals(score, Variables.Game_PlayerScore);
	}
}
