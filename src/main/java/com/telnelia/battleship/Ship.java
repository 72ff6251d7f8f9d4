/*
 * A ship of Type cells on one of the game view's two grids, drawn with a bitmap chosen by nation,
 * length, field size and orientation. Place claims Type consecutive cells and marks them Engaged.
 * It then turns the first cell into the pixel position that draw and isCollition use. CanBePlaced
 * and isRedCell test the big field for the no-touching rule and can flag blocked cells Red.
 * ChangeOrientation combines them with UnPlace and Place to rotate the ship or fall back. Place
 * must run before UnPlace or ChangeOrientation, because both read cells[0].
 */
package com.telnelia.battleship;

import android.graphics.Canvas;

public class Ship {

	public int X, Y;
	/**
	 * Grid coordinates of cells[0] after the last Place; -1 until the ship has been placed.
	 */
	public int Type, LastCellX = -1, LastCellY = -1;
	public boolean Vertical = false;
	/**
	 * Holds Type entries, with index 0 at the top or left end; entries are null until Place fills
	 * them, and UnPlace clears them again.
	 */
	public Cell cells[];
	public boolean Visible = true;
	public boolean Big = true;
	public int Health;
	private GameView gameView;
	public int Nation;

	public Ship(int x, int y, int type, boolean vertical, boolean big, GameView gameview, int nation) {
		gameView = gameview;
		X = x;
		Y = y;
		Type = type;
		cells = new Cell[type];
		Vertical = vertical;
		Health = Type;
		Nation = nation;
		Big = big;
	}

	public void updatePos(int x, int y) {
		X = x;
		Y = y;
	}

	/**
	 * Aligns the bitmap with the far side of the cell at (x, y). The ship's thickness, taken as
	 * the height of the horizontal bitmap, is subtracted from the cell's right edge for a vertical
	 * ship or its bottom edge for a horizontal one. Example: cell X 100, cell size 40 and bitmap
	 * height 36 give a vertical ship an X of 104.
	 */
	private void CountUpdatePos(int x, int y) {
		int _x, _y;
		if (Big)
			if (Vertical) {
				_x = (gameView.FieldBig.Cells[x][y].X) + Variables.Game_CellBigSize
						- (Textures.shipHBmps_Big[Nation][Type - 1]
								.getHeight());
				_y = gameView.FieldBig.Cells[x][y].Y;
			} else {
				_x = gameView.FieldBig.Cells[x][y].X;
				_y = (gameView.FieldBig.Cells[x][y].Y)
						+ Variables.Game_CellBigSize
						- (Textures.shipHBmps_Big[Nation][Type - 1]
								.getHeight());
			}
		else if (Vertical) {
			_x = (gameView.FieldSmall.Cells[x][y].X) + Variables.Game_CellSmallSize
					- (Textures.shipHBmps_Small[Nation][Type - 1]
							.getHeight());
			_y = gameView.FieldSmall.Cells[x][y].Y;
		} else {
			_x = gameView.FieldSmall.Cells[x][y].X;
			_y = gameView.FieldSmall.Cells[x][y].Y
					+ Variables.Game_CellSmallSize
					- (Textures.shipHBmps_Small[Nation][Type - 1]
							.getHeight());
		}
		updatePos(_x, _y);
	}

	/**
	 * X and Y are the top-left corner; a ship with Visible false draws nothing.
	 */
	public void draw(Canvas canvas) {
		if (Big) {
			if (Visible)
				if (Vertical)
					canvas.drawBitmap(Textures.shipVBmps_Big[Nation][Type - 1], X, Y, null);
				else
					canvas.drawBitmap(Textures.shipHBmps_Big[Nation][Type - 1], X, Y, null);
		} else if (Visible)
			if (Vertical)
				canvas.drawBitmap(Textures.shipVBmps_Small[Nation][Type - 1], X, Y, null);
			else
				canvas.drawBitmap(Textures.shipHBmps_Small[Nation][Type - 1], X, Y, null);
	}

	public void UnPlace() {
		// Only cells[0] is tested, since Place fills all Type entries together.
		if (cells[0] != null)
			for (int i = 0; i < Type; i++) {
				cells[i].Engaged = false;
				cells[i] = null;
			}
	}

	/**
	 * CellX, CellY name the top or left end; the run up to CellX or CellY plus Type minus 1 must
	 * lie inside the field.
	 */
	public void Place(int CellX, int CellY) {

		if (Big) {
			if (gameView.FieldBig != null)
				if (Vertical) {
					for (int i = Type - 1; i >= 0; i--) {
						cells[i] = gameView.FieldBig.Cells[CellX][CellY + i];
						cells[i].Engaged = true;
					}
				} else
					for (int i = 0; i < Type; i++) {
						cells[i] = gameView.FieldBig.Cells[CellX + i][CellY];
						cells[i].Engaged = true;
					}
		} else if (gameView.FieldSmall != null)
			if (Vertical) {
				for (int i = Type - 1; i >= 0; i--) {
					cells[i] = gameView.FieldSmall.Cells[CellX][CellY + i];
					cells[i].Engaged = true;
				}
			} else
				for (int i = 0; i < Type; i++) {
					cells[i] = gameView.FieldSmall.Cells[CellX + i][CellY];
					cells[i].Engaged = true;
				}
		LastCellX = cells[0].CellX;
		LastCellY = cells[0].CellY;
		CountUpdatePos(LastCellX, LastCellY);
	}

	/**
	 * Reports (i, j) as unusable if it lies outside the field, or if it or any of its eight
	 * neighbours is Engaged on the big field, so ships never touch, not even diagonally.
	 * Neighbours off the edge are skipped, so at (0, 0) only four cells are examined. With
	 * markRed, only (i, j) itself is flagged.
	 */
	public boolean isRedCell(int i, int j, boolean markRed) {
		if (i < 0 || i >= Variables.Game_FieldSize || j < 0
				|| j >= Variables.Game_FieldSize)
			return true;

		boolean blocked = false;
		for (int x = i - 1; x <= i + 1; x++)
			for (int y = j - 1; y <= j + 1; y++) {
				if (x < 0 || x >= Variables.Game_FieldSize || y < 0
						|| y >= Variables.Game_FieldSize)
					continue;
				if (gameView.FieldBig.Cells[x][y].Engaged)
					blocked = true;
			}

		if (markRed && blocked) {
			gameView.FieldBig.Cells[i][j].Red = true;
		}
		return blocked;

	}

	/**
	 * Checks every cell without stopping at the first blocked one, so with markRed set all blocked
	 * cells get marked.
	 */
	public boolean CanBePlaced(int i, int j, boolean markRed) {
		boolean result = true;
		boolean blocked;
		if (Vertical) {
			// Example: a vertical ship of Type 3 at (2, 5) checks (2, 5), (2, 6) and (2, 7).
			for (int y = j; y <= (Type + j - 1); y++) {
				blocked = isRedCell(i, y, markRed);
				if (blocked)
					result = false;
			}
		} else
			for (int x = i; x <= (Type + i - 1); x++) {
				blocked = isRedCell(x, j, markRed);
				if (blocked)
					result = false;
			}
		return result;
	}

	public void ChangeOrientation() {
		int firstCellX = cells[0].CellX;
		int firstCellY = cells[0].CellY;
		// The ship's own cells are freed first so they don't block the new position in
		// CanBePlaced.
		for (int i = 0; i < Type; i++)
			cells[i].Engaged = false;

		// rotate the ship around its middle cell
		if (Vertical) {
			// Vertical to horizontal: for Type 4 at (5, 0) the start becomes (4, 2), exactly
			// undoing the horizontal case below.
			if (Type % 2 == 0) {
				firstCellX = firstCellX - (Type / 2 - 1);
				firstCellY = firstCellY + (Type / 2 - 1) + 1;
			} else {
				firstCellX = firstCellX - (Type / 2);
				firstCellY = firstCellY + (Type / 2);
			}
		} else {

			// Horizontal to vertical: Type 3 at (4, 2) starts at (5, 1) and covers (5, 1) to (5,
			// 3), so the middle cell (5, 2) stays occupied; Type 4 at (4, 2) starts at (5, 0).
			if (Type % 2 == 0) {
				firstCellX = firstCellX + (Type / 2 - 1);
				firstCellY = firstCellY - (Type / 2 - 1) - 1;
			} else {
				firstCellX = firstCellX + (Type / 2);
				firstCellY = firstCellY - (Type / 2);
			}
		}
		// Flipped before the check, because CanBePlaced walks the run in the current orientation.
		Vertical = !Vertical;
		if (CanBePlaced(firstCellX, firstCellY, true)) {
			UnPlace();
			Place(firstCellX, firstCellY);
			CountUpdatePos(cells[0].CellX, cells[0].CellY);
		} else {
			// When the spot is blocked, each in-field cell of the rejected run is marked Red. The
			// orientation and the Engaged flags of the unchanged cells are then restored.
			if (Vertical) {
				for (int y = firstCellY; y <= (Type + firstCellY - 1); y++) {
					if (y >= 0 && y < Variables.Game_FieldSize)
						gameView.FieldBig.Cells[firstCellX][y].Red = true;
				}
			} else
				for (int x = firstCellX; x <= (Type + firstCellX - 1); x++) {
					if (x >= 0 && x < Variables.Game_FieldSize)
						gameView.FieldBig.Cells[x][firstCellY].Red = true;
				}
			Vertical = !Vertical;
			for (int i = 0; i < Type; i++)
				cells[i].Engaged = true;
		}
	}

	/**
	 * Screen-pixel hit test with inclusive edges, using the big horizontal bitmap with width and
	 * height swapped when Vertical; an invisible ship never reports a hit.
	 */
	public boolean isCollition(int x, int y) {
		if (Vertical) {
			if ((Visible) && (x >= X) && (y >= Y)
					&& (x <= (X + Textures.shipHBmps_Big[Nation][Type - 1]
									.getHeight())) && (y <= (Y + Textures.shipHBmps_Big[Nation][Type - 1]
									.getWidth())))
				return true;
			else
				return false;

		} else if ((Visible) && (x >= X) && (y >= Y)
				&& (x <= (X + Textures.shipHBmps_Big[Nation][Type - 1]
								.getWidth())) && (y <= (Y + Textures.shipHBmps_Big[Nation][Type - 1]
								.getHeight())))
			return true;
		else
			return false;
	}
}
