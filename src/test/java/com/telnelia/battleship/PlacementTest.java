/*
 * Checks the rules for arranging ships on a GameView built without the activity's screens. board()
 * sets up the shared static state that the game code reads, and setUp rebuilds it before each test
 * so that every test starts from an empty field. Each test then puts ships down through place()
 * and checks how CanBePlaced, ChangeOrientation, CheckShips and AutoPlaceShips respond.
 */
package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The arranging rules, on the game's own field and ships without the activity's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacementTest {
	GameView view;

	/** An 800 x 480 game with its textures and an empty arranging field for nation 0. */
	static GameView board() {
		// get() without setup() runs none of the activity's lifecycle, so it only serves as a
		// context and no screen or surface is created.
		MainActivity.activity = Robolectric.buildActivity(MainActivity.class).get();
		// No surface reports a size here, so the screen size is set by hand before Variables and
		// Textures load.
		Variables.ScreenWidth = 800;
		Variables.ScreenHeight = 480;
		Variables.Load();
		Textures.Load();
		GameView view = new GameView(MainActivity.activity, null);
		// Phone and the game code read the current view from this static field.
		MainActivity.gameView = view;
		Variables.Game_PlayerNation = 0;
		view.MakeField(3);
		return view;
	}

	/** A whole fleet, 4 × 1, 3 × 2, 2 × 3 and 1 × 4 cells, with no two ships touching. */
	static void assertFleetApart(List<Ship> ships) {
		// The counts are indexed by ship Type, so index 0 stays 0. For example, four one-cell
		// ships give sizes[1] = 4.
		int[] sizes = new int[5];
		for (Ship ship : ships)
			sizes[ship.Type]++;
		assertEquals("[0, 4, 3, 2, 1]", Arrays.toString(sizes));
		// Every cell of each ship must be more than one step away from every cell of each other
		// ship, in x or in y, so that sides and corners never touch. Cells (2,0) and (3,1) differ
		// by 1 in both and would fail.
		for (Ship a : ships)
			for (Ship b : ships)
				if (a != b)
					for (Cell p : a.cells)
						for (Cell q : b.cells)
							assertTrue(Math.abs(p.CellX - q.CellX) > 1 || Math.abs(p.CellY - q.CellY) > 1);
	}

	@Before
	public void setUp() {
		view = board();
	}

	/**
	 * Placement must be allowed before it is committed. Place() alone does not list the ship, so
	 * it is added to FieldBig.ships, which the palette and auto-placement read.
	 */
	Ship place(int type, boolean vertical, int x, int y) {
		Ship ship = new Ship(0, 0, type, vertical, true, view, 0);
		assertTrue(ship.CanBePlaced(x, y, false));
		ship.Place(x, y);
		view.FieldBig.ships.add(ship);
		return ship;
	}

	@Test
	public void shipsStayInsideTheFieldAndDoNotTouch() {
		// A two-cell ship at (0,0) covers (0,0) and (1,0). Then (2,0) touches it at the side and
		// (2,1) at the corner, while (3,0) leaves a free column between them. With true as the
		// last argument, the refused cell is marked Red.
		place(2, false, 0, 0);
		Ship one = new Ship(0, 0, 1, false, true, view, 0);
		assertFalse(one.CanBePlaced(2, 0, true));
		assertTrue(view.FieldBig.Cells[2][0].Red);
		assertFalse(one.CanBePlaced(2, 1, false));
		assertTrue(one.CanBePlaced(3, 0, false));
		Ship four = new Ship(0, 0, 4, false, true, view, 0);
		// Four cells from x = 7 would reach column 10 and are refused, while from x = 6 they end
		// at 9. The same holds for rows once the ship is vertical.
		assertFalse(four.CanBePlaced(7, 5, false));
		assertTrue(four.CanBePlaced(6, 5, false));
		four.Vertical = true;
		assertFalse(four.CanBePlaced(5, 7, false));
		assertTrue(four.CanBePlaced(5, 6, false));
	}

	@Test
	public void turningAroundTheMiddleAndRefusingABlockedTurn() {
		// The turn keeps the middle cell (5,4). Cells 4..6 on row 4 become rows 3..5 on column 5,
		// so the ship's last cell is (5,3) and (4,4) is freed.
		Ship three = place(3, false, 4, 4);
		three.ChangeOrientation();
		assertTrue(three.Vertical);
		assertEquals(5, three.LastCellX);
		assertEquals(3, three.LastCellY);
		assertTrue(view.FieldBig.Cells[5][5].Engaged);
		assertFalse(view.FieldBig.Cells[4][4].Engaged);

		// The single ship at (7,4) is two columns from the vertical ship, so it is allowed.
		// Turning back would cover (6,4), which touches it, so the ship stays vertical and (6,4)
		// turns Red.
		place(1, false, 7, 4);
		three.ChangeOrientation();
		assertTrue(three.Vertical);
		assertEquals(3, three.LastCellY);
		assertTrue(view.FieldBig.Cells[5][3].Engaged && view.FieldBig.Cells[5][5].Engaged);
		assertTrue(view.FieldBig.Cells[6][4].Red);
	}

	@Test
	public void paletteOffersEachSizeUntilItsQuotaIsMet() {
		// Three one-cell ships leave that palette entry visible. The fourth meets the quota of
		// four and hides it, and the single four-cell ship hides its entry too.
		for (int i = 0; i < 3; i++)
			place(1, false, i * 2, 0);
		view.CheckShips();
		assertTrue(view.ship1.Visible);
		place(1, false, 6, 0);
		view.CheckShips();
		assertFalse(view.ship1.Visible);
		assertTrue(view.ship2.Visible && view.ship3.Visible && view.ship4.Visible);
		place(4, false, 0, 9);
		view.CheckShips();
		assertFalse(view.ship4.Visible);
	}

	@Test
	public void autoPlacesTheWholeFleetApart() {
		// The field already holds one three-cell ship, and auto-placement must end with exactly
		// the full fleet, none touching, and nothing left in the palette.
		place(3, true, 9, 0);
		view.AutoPlaceShips(false);
		assertFleetApart(view.FieldBig.ships);
		assertFalse(view.ship1.Visible || view.ship2.Visible || view.ship3.Visible || view.ship4.Visible);
	}
}
