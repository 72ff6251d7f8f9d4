/*
 * Tests the bot on a field built by PlacementTest.board. Its own fleet goes to the big field's
 * ships, and its shots go at the small field, which holds the player's ships. setUp starts the
 * game threads, and tearDown clears their Started flags.
 */
package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The bot's fleet and its shots at the player's field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BotTest {
	GameView view;
	Bot bot;

	@Before
	public void setUp() {
		view = PlacementTest.board();
		view.MakeField(4);
		MainActivity.soundManager = new SoundManager(MainActivity.activity);
		MainActivity.soundManager.LoadSounds();
		// The bot takes the small field's cells and ships as its target and fills the big field's
		// ship list when it places its fleet.
		bot = new Bot(2, view.FieldSmall.Cells, view.FieldSmall.ships, view.FieldBig.ships, view, 1);
		view.StartThreads();
	}

	@After
	public void tearDown() {
		view.gameThread.Started = false;
		view.backgroundThread.Started = false;
	}

	/** A ship of the player's, on the small field. */
	Ship own(int type, boolean vertical, int x, int y) {
		// Place puts the ship with its first cell at x,y.
		Ship ship = new Ship(0, 0, type, vertical, false, view, 0);
		ship.Place(x, y);
		view.FieldSmall.ships.add(ship);
		return ship;
	}

	/**
	 * Marks a landed shot by hand: the cell is shown and the ship loses one health, as if the bot
	 * had fired there earlier.
	 */
	void hit(int x, int y, Ship ship) {
		view.FieldSmall.Cells[x][y].Visible = true;
		view.FieldSmall.Cells[x][y].FireAnim = 0;
		ship.Health--;
	}

	@Test
	public void botFleetIsTenShipsApart() {
		bot.PlaceShips();
		PlacementTest.assertFleetApart(view.FieldBig.ships);
		for (Ship ship : view.FieldBig.ships)
			assertFalse(ship.Visible);
	}

	@Test
	public void botFollowsUpAHit() {
		own(4, true, 0, 0);
		Ship three = own(3, false, 4, 4);
		hit(4, 4, three);
		bot.Turn();
		Cell[][] cells = view.FieldSmall.Cells;
		// After one hit on 4,4, the next shot must be one of that cell's four neighbours.
		assertTrue(cells[3][4].Visible || cells[5][4].Visible || cells[4][3].Visible || cells[4][5].Visible);
		// Turn returns with the turn handed back to the player and Busy cleared.
		assertTrue(Variables.Game_PlayerTurn);
		assertFalse(Variables.Busy);
	}

	@Test
	public void sinkingAShipRevealsTheRingAroundIt() {
		own(4, true, 0, 0);
		// The ship covers 7,8 and 8,8. Hitting 8,8 and showing its other three neighbours leaves
		// 7,8 as the only follow-up, so this shot sinks it.
		Ship two = own(2, false, 7, 8);
		hit(8, 8, two);
		Cell[][] cells = view.FieldSmall.Cells;
		cells[8][7].Visible = cells[8][9].Visible = cells[9][8].Visible = true;
		bot.Turn();
		assertEquals(0, two.Health);
		assertTrue(two.Visible);
		// The ring around cells 7..8 on row 8 spans x 6..9 and y 7..9, with y clipped at the field
		// edge.
		for (int x = 6; x <= 9; x++)
			for (int y = 7; y <= 9; y++)
				assertTrue(x + "," + y, cells[x][y].Visible);
	}
}
