/*
 * Draws the battleship game on a surface and turns touches into game actions: dragging ships onto
 * the grid, shooting, and tapping menu buttons. Two worker threads share the view's state.
 * GameThread repaints the current Variables.STATE about every 50 ms. BackgroundThread steps the
 * TouchTime, RedTime, AfterShootTime, WaitTime and Timer counters, and touch and damage code
 * busy-waits on those counters. Shots and ship reports travel to the opponent as text messages
 * with zero-padded coordinates. The global Variables.Busy flag keeps a new touch from starting
 * while a shot is still being played out.
 */
package com.telnelia.battleship;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

public class GameView extends SurfaceView {
	/**
	 * Self-reference used inside the anonymous Runnables and callbacks below, where a bare this
	 * would mean the inner object.
	 */
	GameView				gameView = this;
	public GameThread		gameThread;
	public BackgroundThread	backgroundThread;
	/**
	 * During arrangement FieldBig holds the ships being placed; in a game it is the grid the
	 * player shoots at. FieldSmall is only created by MakeField(STATE_GAME) and takes the
	 * opponent's shots.
	 */
	public Field			FieldBig, FieldSmall;
	/**
	 * ship1 to ship4 are the dock templates, one per Type from 1 to 4. PlacingShip is the ship
	 * under the finger, either a fresh copy of a template or a ship lifted off FieldBig.
	 */
	public Ship				PlacingShip, ship1, ship2, ship3, ship4;
	/**
	 * Starts at 25 on touch down, grows by 50 per BackgroundThread pass while positive, and is
	 * reset to 0 on touch up; it is compared with Config.LongPressWait to tell a tap from a long
	 * press.
	 */
	private long			TouchTime = 0;
	/**
	 * PlacingShipX/Y hold the offset from the ship's top-left corner to the finger, so a dragged
	 * ship keeps its grip point instead of jumping to the finger.
	 */
	private int				PlacingShipX, PlacingShipY, RedTime = 0,
							touchX, touchY;
	/**
	 * BackgroundThread lowers both by 50 per pass. Waits written as "!= 0" only end if the start
	 * value is a multiple of 50; 500 reaches 0 after ten passes.
	 */
	public int				AfterShootTime = 0, WaitTime = 0;
	/**
	 * SurfaceLoaded becomes true only after a landscape surfaceChanged. WaitingForAnswer is set
	 * when a network shot is sent and cleared by DamageCell(int, int, boolean). TimerTick turns
	 * the turn countdown on.
	 */
	public boolean			SurfaceLoaded = false,
							GamePlayed = false, WaitingForAnswer = false,
							TimerTick = false;
	/**
	 * True when the dragged ship came from the dock rather than the field; CheckShips counts it,
	 * and the drop code uses it to decide whether a failed drop puts the ship back.
	 */
	private boolean			PlacingNewShip = false;
	public Man[]			man;
	public Man				EnemyMan, PlayerMan;
	public Bot				bot;
	public Background		background;
	/**
	 * Turn time in milliseconds, reset to Config.MaxTimeToTurn on each shot; it is allowed to go
	 * down to -5000 before the timeout fires.
	 */
	public int				Timer = 0;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created but not started here; StartThreads replaces it with a running instance.
		gameThread = new GameThread(gameView);

		getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Clearing the flag marks the surface as unusable until the next accepted
				// surfaceChanged.
				SurfaceLoaded = false;
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
				// only landscape sizes are accepted
				if (width < height)
					return;
				// The screen size is stored globally because layout code elsewhere reads it from
				// Variables.
				Variables.ScreenHeight = height;
				Variables.ScreenWidth = width;
				SurfaceLoaded = true;
			}
		});
	}

	/**
	 * Each action runs in its own branch. The down and up work runs on new threads because it
	 * sleeps and busy-waits, which would freeze the UI thread. Returning true keeps the move and
	 * up events for the gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (Variables.Stopping)
			return true;

		// Every event during arrangement clears the Red flag on all cells before any new placement
		// check runs.
		if (Variables.STATE == Variables.STATE_ARRANGE)
			for (int i = 0; i < Variables.Game_FieldSize; i++)
				for (int j = 0; j < Variables.Game_FieldSize; j++)
					FieldBig.Cells[i][j].Red = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = (int) event.getX();
			touchY = (int) event.getY();

			// Busy acts as a global lock: a down event is ignored while earlier down work or a
			// shot is still running. Every case in the worker below must set it back to false, or
			// all later taps are dropped.
			if (Variables.Busy)
				return true;
			Variables.Busy = true;

			new Thread(new Runnable() {
				@Override
				public void run() {
					// A non-zero TouchTime lets BackgroundThread start counting the press length.
					TouchTime = 25;
					int i, j;
					String Message_Shoot;
					switch (Variables.STATE) {
					case Variables.STATE_SUPPORT:
						MainActivity.Stop(false);
						Variables.Busy = false;
						break;
					case Variables.STATE_MAINMENU:
						Variables.Busy = false;
						break;
					case Variables.STATE_ARRANGE:

						// A touch on a dock template starts a new ship of that Type at the
						// template's position. The four checks run in order, so if templates
						// overlap the last match wins.
						if (ship1 != null)
							if (ship1.isCollition(touchX, touchY)) {
								PlacingShipX = touchX - ship1.X;
								PlacingShipY = touchY - ship1.Y;
								PlacingShip = new Ship(touchX - PlacingShipX,
										touchY - PlacingShipY, 1, false, true,
										gameView, Variables.Game_PlayerNation);
								PlacingNewShip = true;
							}

						if (ship2 != null)
							if (ship2.isCollition(touchX, touchY)) {
								PlacingShipX = touchX - ship2.X;
								PlacingShipY = touchY - ship2.Y;
								PlacingShip = new Ship(touchX - PlacingShipX,
										touchY - PlacingShipY, 2, false, true,
										gameView, Variables.Game_PlayerNation);
								PlacingNewShip = true;
							}

						if (ship3 != null)
							if (ship3.isCollition(touchX, touchY)) {
								PlacingShipX = touchX - ship3.X;
								PlacingShipY = touchY - ship3.Y;
								PlacingShip = new Ship(touchX - PlacingShipX,
										touchY - PlacingShipY, 3, false, true,
										gameView, Variables.Game_PlayerNation);
								PlacingNewShip = true;
							}

						if (ship4 != null)
							if (ship4.isCollition(touchX, touchY)) {
								PlacingShipX = touchX - ship4.X;
								PlacingShipY = touchY - ship4.Y;
								PlacingShip = new Ship(touchX - PlacingShipX,
										touchY - PlacingShipY, 4, false, true,
										gameView, Variables.Game_PlayerNation);
								PlacingNewShip = true;
							}

						// Recounts with the new dragged ship included, so a template disappears as
						// soon as its quota is taken.
						CheckShips();

						// A ship already on the field takes priority over a template hit.
						// PlacingNewShip is false here, so a failed drop can return the ship to
						// its last cell.
						for (Ship ship : FieldBig.ships) {
							if (ship.isCollition(touchX, touchY)) {
								PlacingShipX = touchX - ship.X;
								PlacingShipY = touchY - ship.Y;
								PlacingShip = ship;
								PlacingNewShip = false;
								break;
							}
						}

						Variables.Busy = false;
						break;
					case Variables.STATE_GAME:
						switch (Variables.GAMETYPE) {
						case Variables.GAMETYPE_ANDROID:
							// Finds the touched cell that is not yet revealed and fires at it; the
							// labelled break leaves both loops after one shot. DamageCell also
							// runs the bot's reply on this thread.
							if (!Variables.GameEnded && Variables.Game_PlayerTurn) {
								search:
								for (i = 0; i < Variables.Game_FieldSize; i++) {
									for (j = 0; j < Variables.Game_FieldSize; j++)
										if (FieldBig.Cells[i][j].isCollition(
												touchX, touchY))
											if (!FieldBig.Cells[i][j].Visible) {
												DamageCell(i, j);
												break search;
											}
								}
							}
							// The 100 ms pause holds Busy a little longer, so taps fired in quick
							// succession are dropped.
							Functions.Sleep(100L);
							Variables.Busy = false;
							break;
						case Variables.GAMETYPE_BLUETOOTH:
						case Variables.GAMETYPE_SERVER:
							boolean TouchedNormalCell = false;
							if (!Variables.GameEnded && Variables.Game_PlayerTurn
									&& !Variables.game_Paused && !WaitingForAnswer) {
								shoot:
								for (i = 0; i < Variables.Game_FieldSize; i++)
									for (j = 0; j < Variables.Game_FieldSize; j++)
										if (FieldBig.Cells[i][j].isCollition(touchX,
												touchY)) {
											TouchedNormalCell = true;
											if (!FieldBig.Cells[i][j].Visible)
												if (Variables.OpponentReady) {
													// Marks the shot as pending until the opponent's
													// answer is handled by DamageCell(int, int,
													// boolean), and restarts the turn timer.
													WaitingForAnswer = true;
													Timer = Config.MaxTimeToTurn;
													FieldBig.Cells[i][j].BoomingAnim = 0;
													// coordinates are zero-padded to three digits
													String shootX = String.valueOf(i);
													while (shootX.length() < 3)
														shootX = "0" + shootX;
													String shootY = String.valueOf(j);
													while (shootY.length() < 3)
														shootY = "0" + shootY;
													Message_Shoot = "Attack_" + shootX + "_" + shootY;
													MainActivity.SendMessage(Message_Shoot, MainActivity.serverManager.ADDRESS_ENEMY, true);
													break shoot;
												}
										}
							}
							// The pause only happens when the touch missed every cell of the grid.
							if (!TouchedNormalCell)
								Functions.Sleep(100L);
							Variables.Busy = false;
							break;
						default:
							break;
						}
						break;
					case Variables.STATE_AFTERGAME:
						// Taps are ignored until the 5000 ms WaitTime set at game end has run out.
						// In server INGAME2 play with both scores below 3 the next round starts at
						// nation choice; otherwise control returns to the server menu. Both fields
						// are dropped so the next MakeField builds new ones.
						if (WaitTime == 0) {
							if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER) {
								if (
										(Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2) && (Variables.Game_PlayerScore < 3) && (Variables.Game_EnemyScore < 3)
									) {
										MainActivity.ChangeState(Variables.STATE_NATIONCHOISE);
										FieldBig = null;
										FieldSmall = null;
									} else {
										MainActivity.ChangeState(Variables.STATE_SERVER_MENU);
										FieldBig = null;
										FieldSmall = null;
									}
							} else {
								MainActivity.ChangeState(Variables.STATE_NATIONCHOISE);
								FieldBig = null;
								FieldSmall = null;
							}
						}
						Variables.Busy = false;
						break;
					case Variables.STATE_BLUETOOTH_MENU:

						// Hit box of the server button: it ends two cells left of the screen
						// centre and includes the caption bitmap under the icon. Strict
						// comparisons leave the border pixels outside.
						int x1 = Variables.ScreenWidth / 2
								- Variables.Game_CellBigSize * 2
								- Textures.bmp_BTserver.getWidth();
						int y1 = Variables.Game_CellBigSize * 2;
						int x2 = x1 + Textures.bmp_BTserver.getWidth();
						int y2 = y1 + Textures.bmp_BTserver.getHeight()
								+ Textures.bmp_BTserver_text.getHeight();
						if ((touchX > x1) && (touchY > y1) && (touchX < x2)
								&& (touchY < y2)) {
							MainActivity.activity.ServerButton(null);
						} else {
							// Hit box of the client button, starting two cells right of the
							// centre.
							x1 = Variables.ScreenWidth / 2
									+ Variables.Game_CellBigSize * 2;
							y1 = Variables.Game_CellBigSize * 2;
							x2 = x1 + Textures.bmp_BTclient.getWidth();
							y2 = y1 + Textures.bmp_BTclient.getHeight()
									+ Textures.bmp_BTclient_text.getHeight();
							if ((touchX > x1) && (touchY > y1) && (touchX < x2)
									&& (touchY < y2)) {
								MainActivity.activity.ClientButton(null);
							}
						}

						Variables.Busy = false;
						break;

					case Variables.STATE_SERVER_MENU:
						// x1, y1, x2 and y2 are the locals declared in the Bluetooth case; Java
						// keeps them in scope for later cases of the same switch, and they are
						// assigned again here before use.
						x1 = Variables.ScreenWidth / 2
								- Variables.Game_CellBigSize;
						y1 = (int) (Variables.ScreenHeight / 2
								- Textures.play_duel_gray.getWidth() / 2 - Variables.Game_CellBigSize * 1.5);
						x2 = x1 + Textures.play_duel.getWidth();
						y2 = y1 + Textures.play_duel.getHeight();

						if ((touchX > x1) && (touchY > y1) && (touchX < x2)
								&& (touchY < y2)) {
							Variables.servergametype_selected = Variables.SERVERGAMETYPE_SELECTED_DUEL;
							// Showing the Play button changes a view, so it has to run on the UI
							// thread rather than on this worker thread.
							MainActivity.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MainActivity.activity.findViewById(R.id.Play).setVisibility(View.VISIBLE);
								}
							});
						} else {
							x1 = Variables.ScreenWidth / 2
									+ Variables.Game_CellBigSize * 4;
							y1 = (int) (Variables.ScreenHeight / 2
									- Textures.play_duel_gray.getWidth() / 2 - Variables.Game_CellBigSize * 1.5);
							x2 = x1 + Textures.play_tournir.getWidth();
							y2 = y1 + Textures.play_tournir.getHeight();
							if ((touchX > x1) && (touchY > y1) && (touchX < x2)
									&& (touchY < y2)) {
								Variables.servergametype_selected = Variables.SERVERGAMETYPE_SELECTED_TOURNIR;
								MainActivity.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MainActivity.activity.findViewById(R.id.Play).setVisibility(View.VISIBLE);
									}
								});
							}
						}
						
						Variables.Busy = false;
						break;

					default:
						Variables.Busy = false;
						break;
					}
				}
			}).start();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {

			touchX = (int) event.getX();
			touchY = (int) event.getY();

			switch (Variables.STATE) {
			case Variables.STATE_ARRANGE:
				if (PlacingShip != null) {
					// Dragging starts only after a long press. The ship is lifted off the field
					// each move so its own cells do not block the placement check.
					if (TouchTime > Config.LongPressWait) {
						PlacingShip.UnPlace();
						FieldBig.ships.remove(PlacingShip);

						PlacingShip.updatePos(touchX - PlacingShipX, touchY
								- PlacingShipY);

						// For each orientation, the ship's first cell is found by probing a point
						// half a cell inside its top-left area. With a 40 px cell and a 40 px tall
						// bitmap, the vertical probe is (X+20, Y+20). If that misses, a second
						// probe near the far corner gives the last cell, and the start is moved
						// back by Type-1. The return value of CanBePlaced is not used here.
						for (int i = 0; i < Variables.Game_FieldSize; i++)
							for (int j = 0; j < Variables.Game_FieldSize; j++)
								if (PlacingShip.Vertical) {
									if (FieldBig.Cells[i][j]
											.isCollition(
													PlacingShip.X
															+ Variables.Game_CellBigSize
															/ 2
															+ Variables.Game_CellBigSize
															* (Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
																	.getHeight()
																	/ Variables.Game_CellBigSize - 1),
													PlacingShip.Y
															+ Variables.Game_CellBigSize
															/ 2))
										PlacingShip.CanBePlaced(i, j, true);
									else if (FieldBig.Cells[i][j]
											.isCollition(
													PlacingShip.X
															+ Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
																	.getHeight()
															- Variables.Game_CellBigSize
															/ 2,
													PlacingShip.Y
															+ Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
																	.getWidth()
															- Variables.Game_CellBigSize
															/ 2))
										PlacingShip.CanBePlaced(i, j
												- PlacingShip.Type + 1, true);
								} else {
									// Horizontal counterpart of the probe above; here the fallback
									// moves the start column i back by Type-1 instead of the row.
									if (FieldBig.Cells[i][j]
											.isCollition(
													PlacingShip.X
															+ Variables.Game_CellBigSize
															/ 2,
													PlacingShip.Y
															+ Variables.Game_CellBigSize
															/ 2
															+ Variables.Game_CellBigSize
															* (Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
																	.getHeight()
																	/ Variables.Game_CellBigSize - 1)))
										PlacingShip.CanBePlaced(i, j, true);
									else if (FieldBig.Cells[i][j]
											.isCollition(
													PlacingShip.X
															+ Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
																	.getWidth()
															- Variables.Game_CellBigSize
															/ 2,
													PlacingShip.Y
															+ Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
																	.getHeight()
															- Variables.Game_CellBigSize
															/ 2))
										PlacingShip.CanBePlaced(i
												- PlacingShip.Type + 1, j, true);
								}
					}
				}
				break;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			touchX = (int) event.getX();
			touchY = (int) event.getY();

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Arms RedTime; when BackgroundThread brings it down to exactly zero it clears
					// the Red flags on every cell.
					RedTime = Config.RedWait;
					switch (Variables.STATE) {
					case Variables.STATE_ARRANGE:
						if (PlacingShip != null) {
							// A short tap on a dock template shows a dialog with that ship's
							// picture. Its size in cells is the bitmap size divided by a sea cell,
							// rounded: 160/40 gives 4, which is scaled to dpToPx(480). This builds
							// dialog views, so it runs on the UI thread.
							if (PlacingNewShip && (TouchTime < Config.LongPressWait)) {
								final int nation = PlacingShip.Nation;
								final int type = PlacingShip.Type - 1;
								MainActivity.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Bitmap bmp_ship;
										bmp_ship = BitmapFactory.decodeResource(MainActivity.activity.getResources(), Variables.shipResources[nation][type]);
										int cellsX = Math.round(
												(float) Textures.shipHBmps_Big[nation][type].getWidth() /
												Textures.bmp_Big_Sea.getWidth()
												);
										int cellsY = Math.round(
												(float) Textures.shipHBmps_Big[nation][type].getHeight() /
												Textures.bmp_Big_Sea.getHeight()
												);
										Log.d("BattleShip", "Cells : " + cellsX + " - " + cellsY);
										bmp_ship = Bitmap.createScaledBitmap(bmp_ship, MainActivity.activity.dpToPx(120*cellsX), MainActivity.activity.dpToPx(120*cellsY), true);
										((ImageView) Dialogs.Dlg_Ship.findViewById(R.id.image)).setImageBitmap(bmp_ship);
										Dialogs.Dlg_Ship.show();
									}
								});
							}
							else {
								// After a long press the ship is dropped on the cell found by the
								// first-cell probe. The bounds test keeps the ship on the grid:
								// with size 10 and Type 4 the start may be at most 6, covering 6
								// to 9. A field ship that cannot be placed goes back to
								// LastCellX/LastCellY; a new ship that cannot be placed is
								// discarded. A short tap on a field ship ends in the final else,
								// which flips its orientation.
								if (TouchTime >= Config.LongPressWait) {
									// Only the first matching cell is used; later matches are
									// skipped once CellFound is set.
									boolean CellFound = false;
									for (int i = 0; i < Variables.Game_FieldSize; i++) {
										for (int j = 0; j < Variables.Game_FieldSize; j++)
											if (!CellFound) {
												if (PlacingShip.Vertical) {
													if (FieldBig.Cells[i][j].isCollition(
																PlacingShip.X + Variables.Game_CellBigSize / 2 + 
																		Variables.Game_CellBigSize * (Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
																				.getHeight()
																			/ Variables.Game_CellBigSize - 1),
																PlacingShip.Y + Variables.Game_CellBigSize / 2
														)) {
														if (j <= Variables.Game_FieldSize - PlacingShip.Type)
															if (PlacingShip.CanBePlaced(i, j, true)) {
																PlacingShip.Place(i, j);
																FieldBig.ships.add(PlacingShip);
															} else if (!PlacingNewShip) {
																PlacingShip.Place(PlacingShip.LastCellX, PlacingShip.LastCellY);
																FieldBig.ships.add(PlacingShip);
															}
														CellFound = true;
													}
												} else if (FieldBig.Cells[i][j].isCollition(
																PlacingShip.X + Variables.Game_CellBigSize / 2,
																PlacingShip.Y + Variables.Game_CellBigSize / 2 + 
																	Variables.Game_CellBigSize * (Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
																			.getHeight()
																		/ Variables.Game_CellBigSize - 1))) {
														if (i <= Variables.Game_FieldSize - PlacingShip.Type)
															if (PlacingShip.CanBePlaced(
																	i, j, true)) {
																PlacingShip.Place(i,
																		j);
																FieldBig.ships
																		.add(PlacingShip);
															} else if (!PlacingNewShip) {
																PlacingShip
																		.Place(PlacingShip.LastCellX,
																				PlacingShip.LastCellY);
																FieldBig.ships
																		.add(PlacingShip);
															}
														CellFound = true;
													}
											}
									}

									// A field ship released on no cell is put back only if its far
									// edge reaches past FieldBigStartX. Dropped further left, it
									// stays off FieldBig, since the move handler already removed
									// it, and the dock template reappears through CheckShips.
									if (PlacingShip.Vertical
											&& (PlacingShip.X
													+ Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
															.getHeight())
													> Variables.Game_FieldBigStartX
											&& !CellFound && !PlacingNewShip) {
										PlacingShip.Place(PlacingShip.LastCellX, PlacingShip.LastCellY);
										FieldBig.ships.add(PlacingShip);
									} else if (!PlacingShip.Vertical
											&& (PlacingShip.X
													+ Textures.shipHBmps_Big[Variables.Game_PlayerNation][PlacingShip.Type - 1]
															.getWidth())
													> Variables.Game_FieldBigStartX
											&& !CellFound && !PlacingNewShip) {
										PlacingShip.Place(PlacingShip.LastCellX,
												PlacingShip.LastCellY);
										FieldBig.ships.add(PlacingShip);
									}
								} else
									PlacingShip.ChangeOrientation();
							}
							// Ends the drag and recounts, so templates show again for ship types
							// that have a free slot.
							PlacingShip = null;
							CheckShips();
						}
						break;
					}
					// Setting TouchTime to zero stops BackgroundThread from extending the press.
					TouchTime = 0;
				}
			}).start();
		}

		return true;
	}

	/**
	 * Plays one player shot in the offline game. It reveals the cell and, on a hit, lowers the
	 * Health of the ship covering it; a sunk ship also reveals the ring of cells around it. It
	 * then waits for the shot animation and checks for a win. On a miss it lets the bot move on
	 * this same thread, so Busy stays true until the bot is done.
	 */
	private void DamageCell(int X, int Y) {
		Variables.Busy = true;
		FieldBig.Cells[X][Y].BoomAnim = 0;
		FieldBig.Cells[X][Y].Visible = true;
		if (FieldBig.Cells[X][Y].Engaged) {
			FieldBig.Cells[X][Y].FireAnim = 0;
			for (Ship ship : FieldBig.ships) {
				for (int k = 0; k < ship.Type; k++) {
					if ((ship.cells[k].CellX == X) && (ship.cells[k].CellY == Y)) {
						ship.Health--;
						if (ship.Health <= 0) {
							if (ship.Vertical) {
								// The ring spans one cell on each side of the ship. For a
								// horizontal Type 3 ship at (3,5), columns 2 to 6 and rows 4 to 6
								// are revealed, with cells off the grid skipped. Vertical ships
								// swap the axes, so Cells is indexed [jj][ii].
								for (int ii = ship.LastCellY - 1; ii <= ship.LastCellY
										+ ship.Type; ii++)
									for (int jj = ship.LastCellX - 1; jj <= ship.LastCellX + 1; jj++)
										if ((ii >= 0)
												&& (ii < Variables.Game_FieldSize)
												&& (jj >= 0)
												&& (jj < Variables.Game_FieldSize))
											FieldBig.Cells[jj][ii].Visible = true;
							} else {
								for (int ii = ship.LastCellX - 1; ii <= ship.LastCellX
										+ ship.Type; ii++)
									for (int jj = ship.LastCellY - 1; jj <= ship.LastCellY + 1; jj++)
										if ((ii >= 0)
												&& (ii < Variables.Game_FieldSize)
												&& (jj >= 0)
												&& (jj < Variables.Game_FieldSize))
											FieldBig.Cells[ii][jj].Visible = true;
							}
						}
					}
				}
			}
		}

		MainActivity.soundManager.playSound(SoundManager.SOUND_BOOM, 0);
		if (FieldBig.Cells[X][Y].Engaged)
			MainActivity.soundManager.playSound(SoundManager.SOUND_FIRE, 0);
		// About 500 ms spin while BackgroundThread runs AfterShootTime down, so the explosion
		// plays before the result shows.
		AfterShootTime = 500;
		while (AfterShootTime > 0)
			Functions.Sleep(50L);

		// A hit keeps the turn and shows every sunk ship; a miss hands the turn to the bot.
		if (FieldBig.Cells[X][Y].Engaged) {
			for (Ship ship : FieldBig.ships) {
				if (ship.Health <= 0) {
					ship.Visible = true;
				}
			}
		} else
			Variables.Game_PlayerTurn = false;

		// After a win, it waits up to five seconds, or less if textures are unloaded, then moves
		// to the after-game screen. It does this only when both nations are set.
		if (WonGame(true)) {
			Variables.Game_EnemyNation_afterGame = Variables.Game_EnemyNation;
			Variables.GameEnded = true;
			WaitTime = 5000;
			MainActivity.soundManager.playSound(SoundManager.SOUND_KOLOKOL, 0);
			Variables.Game_PlayerWon = true;
			Variables.Game_PlayerWonLastGame = true;
			Variables.Game_PlayerScore++;
			while ((WaitTime > 0) && (Textures.Loaded))
				Functions.Sleep(50L);
			if (Textures.Loaded) {
				if ((Variables.Game_PlayerNation != -1)
						&& (Variables.Game_EnemyNation != -1)) {
					MainActivity.ChangeState(Variables.STATE_AFTERGAME);
					Variables.Game_PlayerTurn = true;
				}
			}
		} else if (!Variables.Game_PlayerTurn) {
			Functions.Sleep(500L);
			bot.Turn();
		}
		Variables.Busy = false;
	}

	/**
	 * Applies the opponent's answer to the player's network shot. It waits for Busy, reveals the
	 * cell and shows fire when Damaged; on a miss the turn passes. It clears WaitingForAnswer
	 * last, which also releases DamagePlayerCell if it is waiting.
	 */
	public void DamageCell(int X, int Y, boolean Damaged) {
		while (Variables.Busy)
			Functions.Sleep(50L);
		Variables.Busy = true;
		FieldBig.Cells[X][Y].BoomAnim = 0;
		FieldBig.Cells[X][Y].Visible = true;
		FieldBig.Cells[X][Y].BoomingAnim = -1;

		MainActivity.soundManager.playSound(SoundManager.SOUND_BOOM, 0);
		if (Damaged)
			MainActivity.soundManager.playSound(SoundManager.SOUND_FIRE, 0);

		AfterShootTime = 500;
		// This loop ends only because 500 is a multiple of the 50 ms step.
		while (AfterShootTime != 0)
			Functions.Sleep(50L);
		if (Damaged) {
			FieldBig.Cells[X][Y].FireAnim = 0;
		} else {
			Variables.Game_PlayerTurn = false;
		}
		Variables.Busy = false;
		WaitingForAnswer = false;
	}

	/**
	 * Handles a shot from the opponent on the player's own FieldSmall. It waits until this side's
	 * pending answer has been processed, so the two exchanges do not interleave. It then answers
	 * with Damage_xxx_yyy_F on a miss, which gives the player the turn. A hit that does not sink
	 * sends Damage_xxx_yyy_T. A sinking hit sends ShipInfo or, if it ends the game, EndGame.
	 */
	public void DamagePlayerCell(int X, int Y) {
		while (WaitingForAnswer)
			Functions.Sleep(50L);
		Timer = Config.MaxTimeToTurn;
		while (Variables.Busy)
			Functions.Sleep(50L);
		Variables.Busy = true;
		FieldSmall.Cells[X][Y].BoomAnim = 0;
		FieldSmall.Cells[X][Y].Visible = true;

		if (Variables.Option_EnemySounds)
			if (MainActivity.soundManager != null)
				MainActivity.soundManager.playSound(SoundManager.SOUND_BOOM, 0);
		if (FieldSmall.Cells[X][Y].Engaged)
			if (Variables.Option_EnemySounds)
				if (MainActivity.soundManager != null)
					MainActivity.soundManager
							.playSound(SoundManager.SOUND_FIRE, 0);

		if (FieldSmall.Cells[X][Y].Engaged) {
			FieldSmall.Cells[X][Y].FireAnim = 0;
			for (Ship ship : FieldSmall.ships) {
				for (int k = 0; k < ship.Type; k++) {
					if ((ship.cells[k].CellX == X) && (ship.cells[k].CellY == Y)) {
						ship.Health--;
						if (ship.Health <= 0) {
							
							// For a vertical Type 3 ship at (2,5) hit at (2,7), the sunk report is
							// "ShipInfo_002_005_3_T_T___002_007".
							String shipX = String.valueOf(ship.LastCellX);
							while (shipX.length() < 3)
								shipX = "0" + shipX;
							String shipY = String.valueOf(ship.LastCellY);
							while (shipY.length() < 3)
								shipY = "0" + shipY;
							
							String vertical;
							if (ship.Vertical)
								vertical = "T";
							else
								vertical = "F";
							
							String shootX = String.valueOf(X);
							while (shootX.length() < 3)
								shootX = "0" + shootX;
							String shootY = String.valueOf(Y);
							while (shootY.length() < 3)
								shootY = "0" + shootY;
							
							// Checked before sending, so the last ship's report goes out as
							// EndGame instead of ShipInfo.
							if (WonGame(false)) {
								Variables.GameEnded = true;
								if (Variables.GAMETYPE != Variables.GAMETYPE_BLUETOOTH)
									if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER) {
										// && binds tighter than ||, so the pause button is hidden
										// for any INGAME1 game, or for INGAME2 when the enemy
										// score is already 2, which this loss raises to 3.
										if (
												(Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1) ||
												(Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2) && (Variables.Game_EnemyScore == 2)
											) {
													MainActivity.activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															MainActivity.Pause.setVisibility(View.GONE);
														}
													});
											}
									}
								
								// The flag is cleared before EndGame is sent, so only a later
								// end-of-connection notice can set it again.
								MainActivity.serverManager.EndOfConnectionReceived = false;
								String Message_Shoot = "EndGame_F_" + shipX + "_" + shipY
										+ "_" + ship.Type + "_" + 
										vertical + "_T___" + shootX + "_" + shootY;
								
								MainActivity.SendMessage(Message_Shoot, MainActivity.serverManager.ADDRESS_ENEMY, true);
								
							} else {
								String Message_Shoot = "ShipInfo_" + shipX + "_" + 
																	    shipY + "_" + 
																	    ship.Type + "_" + 
																	    vertical + "_T___" + 
																	    shootX + "_" + shootY;
								
								MainActivity.SendMessage(Message_Shoot, MainActivity.serverManager.ADDRESS_ENEMY, true);
								
							}
							// Waits out the shot animation before showing the sunk ship and its
							// surrounding cells.
							AfterShootTime = 500;
							while (AfterShootTime != 0)
								Functions.Sleep(50L);
							ship.Visible = true;

							if (ship.Vertical) {

								for (int ii = ship.LastCellY - 1; ii <= ship.LastCellY + ship.Type; ii++)
									for (int jj = ship.LastCellX - 1; jj <= ship.LastCellX + 1; jj++)
										if ((ii >= 0)
												&& (ii < Variables.Game_FieldSize)
												&& (jj >= 0)
												&& (jj < Variables.Game_FieldSize))
											FieldSmall.Cells[jj][ii].Visible = true;

							} else {

								for (int ii = ship.LastCellX - 1; ii <= ship.LastCellX + ship.Type; ii++)
									for (int jj = ship.LastCellY - 1; jj <= ship.LastCellY + 1; jj++)
										if ((ii >= 0)
												&& (ii < Variables.Game_FieldSize)
												&& (jj >= 0)
												&& (jj < Variables.Game_FieldSize))
											FieldSmall.Cells[ii][jj].Visible = true;

							}

							// Hides the on-screen timer and stops the countdown, then waits up to
							// five seconds. Only then does it switch to the after-game screen,
							// with the player not on turn.
							if (WonGame(false)) {
								Variables.Game_EnemyNation_afterGame = Variables.Game_EnemyNation;
								MainActivity.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MainActivity.activity.findViewById(R.id.Timer).setVisibility(View.GONE);
									}
								});
								MainActivity.gameView.TimerTick = false;
								MainActivity.soundManager
								.playSound(SoundManager.SOUND_KOLOKOL, 0);
								Variables.Game_PlayerWon = false;
								WaitTime = 5000;
								Variables.Game_EnemyScore++;
								while ((WaitTime > 0) && (Textures.Loaded))
									Functions.Sleep(50L);
								Variables.GameStarted = false;
								if (Textures.Loaded) {
									if ((Variables.Game_PlayerNation != -1)
											&& (Variables.Game_EnemyNation != -1)) {
										MainActivity.ChangeState(Variables.STATE_AFTERGAME);
										Variables.Game_PlayerTurn = false;
									}
								}
							}
						} else {
							String shootX = String.valueOf(X);
							while (shootX.length() < 3)
								shootX = "0" + shootX;
							String shootY = String.valueOf(Y);
							while (shootY.length() < 3)
								shootY = "0" + shootY;
							
							String message_Answer = "Damage_" + shootX + "_" + shootY + "_T";
							MainActivity.SendMessage(message_Answer, MainActivity.serverManager.ADDRESS_ENEMY, true);

						}
					}
				}
			}
		} else {
			String shootX = String.valueOf(X);
			while (shootX.length() < 3)
				shootX = "0" + shootX;
			String shootY = String.valueOf(Y);
			while (shootY.length() < 3)
				shootY = "0" + shootY;
			
			String Message_Answer = "Damage_" + shootX + "_" + shootY + "_F";
			MainActivity.SendMessage(Message_Answer, MainActivity.serverManager.ADDRESS_ENEMY, true);
			
			// After a miss it waits the same animation time, then frees Busy and gives the turn
			// back to the player.
			AfterShootTime = 500;
			while (AfterShootTime != 0)
				Functions.Sleep(50L);
			Variables.Busy = false;
			Variables.Game_PlayerTurn = true;
		}
		Variables.Busy = false;
	}

	/**
	 * A Thread cannot be restarted, so new instances are made each time. Old ones are stopped only
	 * by clearing Started, which lets them finish the current pass before exiting.
	 */
	public void StartThreads() {
		if (gameThread != null)
			gameThread.Started = false;
		gameThread = new GameThread(gameView);
		gameThread.Started = true;
		gameThread.start();
		if (backgroundThread != null)
			backgroundThread.Started = false;
		backgroundThread = new BackgroundThread();
		backgroundThread.Started = true;
		backgroundThread.start();
	}

	/**
	 * Lays out the dock to the left of the field, from the left edge X0 = (FieldBigStartX - 5
	 * cells) / 2. Types 1 and 4 share the lower row, 2 cells above the bottom; types 2 and 3 share
	 * the row above, each placed one cell after its neighbour. Ships are made at (0,0) first
	 * because their final position depends on the bitmap sizes.
	 */
	public void LoadPlacingShips() {
		ship1 = new Ship(
				0,
				0,
				1,
				false,
				true,
				gameView,
				Variables.Game_PlayerNation
			);
		ship1.updatePos(
				(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize * 5) / 2,
				Variables.ScreenHeight 
					- Variables.Game_CellBigSize * 2 
					- Textures.shipHBmps_Big[Variables.Game_PlayerNation][0].getHeight()
			);

		ship2 = new Ship(
				0,
				0,
				2,
				false,
				true,
				gameView,
				Variables.Game_PlayerNation
			);
		ship2.updatePos(
				(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize * 5) / 2,
				Variables.ScreenHeight 
					- Variables.Game_CellBigSize * 4 
					- Textures.shipHBmps_Big[Variables.Game_PlayerNation][1].getHeight()
			);

		ship3 = new Ship(
				0,
				0,
				3,
				false,
				true,
				gameView,
				Variables.Game_PlayerNation
			);
		ship3.updatePos(
				ship2.X + Textures.shipHBmps_Big[Variables.Game_PlayerNation][1].getWidth() +
					Variables.Game_CellBigSize * 1,
				Variables.ScreenHeight 
					- Variables.Game_CellBigSize * 4 
					- Textures.shipHBmps_Big[Variables.Game_PlayerNation][2].getHeight()
			);

		ship4 = new Ship(
				0,
				0,
				4,
				false,
				true,
				gameView,
				Variables.Game_PlayerNation
			);
		ship4.updatePos(
				ship1.X + Textures.shipHBmps_Big[Variables.Game_PlayerNation][0].getWidth() +
					Variables.Game_CellBigSize * 1,
				Variables.ScreenHeight 
					- Variables.Game_CellBigSize * 2 
					- Textures.shipHBmps_Big[Variables.Game_PlayerNation][3].getHeight()
			);
	}

	/**
	 * Arrangement gets a new FieldBig with all cells hidden plus a fresh dock; a game gets new big
	 * and small fields. Any other state leaves the fields as they are.
	 */
	public void MakeField(int STATE) {
		switch (STATE) {
		case Variables.STATE_ARRANGE:
			FieldBig = new Field(true, gameView);
			for (int i = 0; i < Variables.Game_FieldSize; i++)
				for (int j = 0; j < Variables.Game_FieldSize; j++)
					FieldBig.Cells[i][j].Visible = false;
			LoadPlacingShips();
			CheckShips();
			break;
		case Variables.STATE_GAME:
			FieldBig = new Field(true, gameView);
			FieldSmall = new Field(false, gameView);
			break;

		default:
			break;
		}

	}

	/**
	 * Counts the ships of each Type on FieldBig, plus a new ship being dragged, and hides a
	 * template once its quota is full. The quotas are 4 of Type 1, 3 of Type 2, 2 of Type 3 and 1
	 * of Type 4. The local counters shadow the template fields, hence the this. prefixes.
	 */
	public void CheckShips() {

		int ship1 = 0, ship2 = 0, ship3 = 0, ship4 = 0;

		for (Ship ship : FieldBig.ships) {
			switch (ship.Type) {
			case 1:
				ship1++;
				break;
			case 2:
				ship2++;
				break;
			case 3:
				ship3++;
				break;
			case 4:
				ship4++;
				break;
			}
		}

		if (PlacingNewShip && (PlacingShip != null)) {
			switch (PlacingShip.Type) {
			case 1:
				ship1++;
				break;
			case 2:
				ship2++;
				break;
			case 3:
				ship3++;
				break;
			case 4:
				ship4++;
				break;
			}
		}

		if (this.ship1 != null) {
			if (ship1 < 4)
				this.ship1.Visible = true;
			else
				this.ship1.Visible = false;
		}
		if (this.ship2 != null) {
			if (ship2 < 3)
				this.ship2.Visible = true;
			else
				this.ship2.Visible = false;
		}
		if (this.ship3 != null) {
			if (ship3 < 2)
				this.ship3.Visible = true;
			else
				this.ship3.Visible = false;
		}
		if (this.ship4 != null) {
			if (ship4 < 1)
				this.ship4.Visible = true;
			else
				this.ship4.Visible = false;
		}
	}

	/**
	 * Offline, it picks a random enemy nation from 0 to 5 that differs from both the previous
	 * enemy and the player. Even nations get their portrait mirrored with a -1 x scale. It then
	 * clears every Engaged flag and the ship list so arrangement starts empty.
	 */
	public void ResetShips() {

		Random rnd = new Random();
		int LastNation = Variables.Game_EnemyNation;

		switch (Variables.GAMETYPE) {
		case Variables.GAMETYPE_ANDROID:
			while ((Variables.Game_EnemyNation == LastNation)
					|| (Variables.Game_EnemyNation == Variables.Game_PlayerNation))
				Variables.Game_EnemyNation = rnd.nextInt(6);
			EnemyMan = new Man(Textures.manB[Variables.Game_EnemyNation], null,
					Textures.txtB[Variables.Game_EnemyNation], null, null);
			EnemyMan.updatePos(Variables.ScreenWidth
					- Variables.Game_CellBigSize * 7,
					Variables.Game_CellBigSize * 5);

			if (Variables.Game_EnemyNation % 2 == 0) {
				Matrix matrix = new Matrix();
				matrix.preScale(-1.0f, 1.0f);
				gameView.EnemyMan.bmp_man_normal = Bitmap.createBitmap(
						gameView.EnemyMan.bmp_man_normal, 0, 0,
						gameView.EnemyMan.bmp_man_normal.getWidth(),
						gameView.EnemyMan.bmp_man_normal.getHeight(), matrix,
						false);
			}
			break;
		default:
			break;
		}

		for (int i = 0; i < Variables.Game_FieldSize; i++)
			for (int j = 0; j < Variables.Game_FieldSize; j++) {
				FieldBig.Cells[i][j].Engaged = false;
			}

		FieldBig.ships.clear();
		CheckShips();
	}

	/**
	 * Fills the fleet randomly from Type 4 down to Type 1, looping while the template is still
	 * visible, which CheckShips turns off once the quota is met. Without Clean, ships already
	 * placed stay, but a complete fleet is cleared first so a second call reshuffles. After 5000
	 * failed tries for one type it starts over with a clean field, recursively.
	 */
	public void AutoPlaceShips(boolean Clean) {

		Random rnd = new Random();
		Ship tempShip;
		int tryCount = 0;

		if (Clean) {
			PlacingShip = null;
			ResetShips();
			CheckShips();
		} else {
			CheckShips();
			if (!ship4.Visible && !ship3.Visible && !ship2.Visible
					&& !ship1.Visible)
				ResetShips();
		}

		while (ship4.Visible) {
			tempShip = new Ship(
					0,
					0,
					4,
					false,
					true,
					gameView,
					Variables.Game_PlayerNation
				);
			tempShip.Visible = false;
			PlacingNewShip = true;
			int randomX = rnd.nextInt(Variables.Game_FieldSize);
			int randomY = rnd.nextInt(Variables.Game_FieldSize);

			// Each try takes a random cell and a random orientation; a ship that does not fit is
			// discarded and the loop tries again.
			if (rnd.nextInt(2) == 1)
				tempShip.Vertical = true;
			else
				tempShip.Vertical = false;

			if (tempShip.CanBePlaced(randomX, randomY, false)) {
				tempShip.Place(randomX, randomY);
				tempShip.Visible = true;
				FieldBig.ships.add(tempShip);
			}
			CheckShips();

			tryCount++;
			if (tryCount > 5000)
				AutoPlaceShips(true);
		}

		tryCount = 0;
		while (ship3.Visible) {
			tempShip = new Ship(0,
					0,
					3,
					false,
					true,
					gameView,
					Variables.Game_PlayerNation);
			tempShip.Visible = false;
			PlacingNewShip = true;
			int randomX = rnd.nextInt(Variables.Game_FieldSize);
			int randomY = rnd.nextInt(Variables.Game_FieldSize);

			if (rnd.nextInt(2) == 1)
				tempShip.Vertical = true;
			else
				tempShip.Vertical = false;

			if (tempShip.CanBePlaced(randomX, randomY, false)) {
				tempShip.Place(randomX, randomY);
				tempShip.Visible = true;
				FieldBig.ships.add(tempShip);
			}
			CheckShips();

			tryCount++;
			if (tryCount > 5000)
				AutoPlaceShips(true);
		}

		tryCount = 0;
		while (ship2.Visible) {
			tempShip = new Ship(0,
					0,
					2,
					false,
					true,
					gameView,
					Variables.Game_PlayerNation);
			tempShip.Visible = false;
			PlacingNewShip = true;
			int randomX = rnd.nextInt(Variables.Game_FieldSize);
			int randomY = rnd.nextInt(Variables.Game_FieldSize);

			if (rnd.nextInt(2) == 1) {
				tempShip.Vertical = true;
			} else {
				tempShip.Vertical = false;
			}

			if (tempShip.CanBePlaced(randomX, randomY, false)) {
				tempShip.Place(randomX, randomY);
				tempShip.Visible = true;
				FieldBig.ships.add(tempShip);
			}
			CheckShips();

			tryCount++;
			if (tryCount > 5000)
				AutoPlaceShips(true);
		}

		tryCount = 0;
		while (ship1.Visible) {
			tempShip = new Ship(
					0,
					0,
					1,
					false,
					true,
					gameView,
					Variables.Game_PlayerNation);
			tempShip.Visible = false;
			PlacingNewShip = true;
			int randomX = rnd.nextInt(Variables.Game_FieldSize);
			int randomY = rnd.nextInt(Variables.Game_FieldSize);

			if (rnd.nextInt(2) == 1)
				tempShip.Vertical = true;
			else
				tempShip.Vertical = false;

			if (tempShip.CanBePlaced(randomX, randomY, false)) {
				tempShip.Place(randomX, randomY);
				tempShip.Visible = true;
				FieldBig.ships.add(tempShip);
			}
			CheckShips();

			tryCount++;
			if (tryCount > 5000)
				AutoPlaceShips(true);
		}
	}

	/**
	 * True when every ship has Health 0 or less, which also holds for an empty list. Player true
	 * checks the enemy ships on FieldBig; false checks the player's own ships on FieldSmall.
	 */
	public boolean WonGame(boolean Player) {
		boolean Won = true;
		if (Player) {
			for (Ship ship : FieldBig.ships) {
				if (ship.Health > 0)
					Won = false;
			}
		} else {
			for (Ship ship : FieldSmall.ships) {
				if (ship.Health > 0)
					Won = false;
			}
		}
		return Won;
	}

	/**
	 * Sends the position, Type and orientation of each surviving own ship in one message ending in
	 * "_E". One horizontal Type 2 ship at (4,0) gives "ShipInfo_004_000_2_F_E"; with no survivors
	 * only "_E" is sent.
	 */
	public void SendAllShipsInfo() {
		String messageToSend = "";
		for (Ship ship : gameView.FieldSmall.ships) {
			if (ship.Health > 0) {
				String shipX = String.valueOf(ship.LastCellX);
				while (shipX.length() < 3)
					shipX = "0" + shipX;
				String shipY = String.valueOf(ship.LastCellY);
				while (shipY.length() < 3)
					shipY = "0" + shipY;
				String vertical;
				if (ship.Vertical)
					vertical = "T";
				else
					vertical = "F";
				
				String Message_Shoot = "ShipInfo_" + shipX + "_" + 
													 shipY + "_" + 
													 ship.Type + "_" + 
													 vertical + "_F";
				messageToSend += Message_Shoot;
			}
		}
		
		messageToSend += "_E";
		
		MainActivity.SendMessage(messageToSend, MainActivity.serverManager.ADDRESS_ENEMY, true);
	}

	/**
	 * Render loop. It locks the canvas, draws the current state, and posts it, then sleeps 50 ms,
	 * so it runs at about 20 frames a second at most.
	 */
	public class GameThread extends Thread {
		private GameView	view;
		public boolean		Started;
		
		public GameThread(GameView view) {
			this.view = view;
		}

		@Override
		public void run() {
			Canvas canvas = null;
			while (Started) {
				try {
					// lockCanvas can return null while the surface is not ready; drawing errors
					// are caught, and only a canvas that was actually locked is posted back.
					canvas = view.getHolder().lockCanvas();
					synchronized (view.getHolder()) {
						draw(canvas);
					}
				} catch (Exception e) {
					} finally {
					if (canvas != null) {
						view.getHolder().unlockCanvasAndPost(canvas);
					}
				}
				Functions.Sleep(50L);
			}
		}

		/**
		 * FireAnimation wraps from 63 back to 0 on each frame, giving the background a 64-frame
		 * cycle.
		 */
		protected void draw(Canvas canvas) {
			background.FireAnimation++;
			if (background.FireAnimation >= 64) background.FireAnimation = 0;

			background.draw(canvas);

			switch (Variables.STATE) {
			case Variables.STATE_NATIONCHOISE:
				if ((Textures.man_big != null) && (Textures.txt_big != null)) {
					canvas.drawBitmap(Textures.man_big, Variables.ScreenWidth
							/ 2 - Textures.man_big.getWidth() / 2,
							(int) (Variables.Game_CellBigSize * 0.5), null);
					canvas.drawBitmap(Textures.txt_big, Variables.ScreenWidth
							/ 2 - Textures.txt_big.getWidth() / 2,
							(int) (Variables.Game_CellBigSize * 0.5)
									+ Textures.man_big.getHeight(), null);
				}
				break;
			case Variables.STATE_GAME:
				FieldBig.draw(canvas);
				FieldSmall.draw(canvas);
				break;
			case Variables.STATE_ARRANGE:
				FieldBig.draw(canvas);
				for (int i = 0; i < 2; i++) {
					// These empty tiles mark the dock slots. When a ship bitmap is one cell tall
					// and Type cells wide, they line up with LoadPlacingShips; for example, ship4
					// sits at X0 + 2 cells, which equals (FieldBigStartX - cell) / 2.
					canvas.drawBitmap(Textures.bmp_Big_NoSea,
							(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize * 5)
									/ 2 + Variables.Game_CellBigSize * i,
							Variables.ScreenHeight - Variables.Game_CellBigSize
									* 5, null);
				}
				for (int i = 0; i < 3; i++) {
					canvas.drawBitmap(Textures.bmp_Big_NoSea,
							(Variables.Game_FieldBigStartX + Variables.Game_CellBigSize * 1)
									/ 2 + Variables.Game_CellBigSize * i,
							Variables.ScreenHeight - Variables.Game_CellBigSize
									* 5, null);
				}
				for (int i = 0; i < 1; i++) {
					canvas.drawBitmap(Textures.bmp_Big_NoSea,
							(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize * 5)
									/ 2 + Variables.Game_CellBigSize * i,
							Variables.ScreenHeight - Variables.Game_CellBigSize
									* 3, null);
				}
				for (int i = 0; i < 4; i++) {
					canvas.drawBitmap(Textures.bmp_Big_NoSea,
							(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize * 1)
									/ 2 + Variables.Game_CellBigSize * i,
							Variables.ScreenHeight - Variables.Game_CellBigSize
									* 3, null);
				}
				if (ship1 != null)
					if (ship1.Visible)
						ship1.draw(canvas);
				if (ship2 != null)
					if (ship2.Visible)
						ship2.draw(canvas);
				if (ship3 != null)
					if (ship3.Visible)
						ship3.draw(canvas);
				if (ship4 != null)
					if (ship4.Visible)
						ship4.draw(canvas);
				if (PlacingShip != null)
					PlacingShip.draw(canvas);
				break;
			case Variables.STATE_AFTERGAME:
				// The wreath is drawn over whichever figure won the last game, half a cell below
				// its top.
				if (Variables.Game_PlayerWon)
					canvas.drawBitmap(Textures.Venok, PlayerMan.X, PlayerMan.Y
							+ Variables.Game_CellBigSize / 2, null);
				else
					canvas.drawBitmap(Textures.Venok, EnemyMan.X, EnemyMan.Y
							+ Variables.Game_CellBigSize / 2, null);
				PlayerMan.draw(canvas);
				EnemyMan.draw(canvas);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Started is its only stop signal; clearing it lets run finish the current pass and exit.
	 */
	public class BackgroundThread extends Thread {
		public boolean	Started;

		// advances all game timers in 50 ms steps
		@Override
		public void run() {
			while (Started) {
				// The press length grows only after a touch down has set TouchTime above zero.
				if (TouchTime > 0)
					TouchTime += 50;
				if (FieldBig != null)
					if (RedTime > 0) {
						RedTime -= 50;
						// The Red flags are cleared only on the pass where RedTime lands exactly
						// on zero.
						if (RedTime == 0)
							for (int i = 0; i < Variables.Game_FieldSize; i++)
								for (int j = 0; j < Variables.Game_FieldSize; j++)
									FieldBig.Cells[i][j].Red = false;
					}
				if (AfterShootTime > 0)
					AfterShootTime -= 50;

				if (WaitTime > 0)
					WaitTime -= 50;
				
				// The displayed value is clamped at 0 and shown in whole seconds, so 7450 shows as
				// "7". The countdown runs on to -5000, five seconds after 0 is shown, before the
				// game is ended as a timeout. Bluetooth play then stops and returns to the main
				// menu; server play sends "Leave" and returns to the server menu.
				if ((TimerTick) && (Variables.game_Paused ==false)) {
					Timer -= 50;
					MainActivity.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int time_to_show = Timer;
							if (time_to_show < 0) time_to_show = 0;
							MainActivity.Timer.setText(String.valueOf(time_to_show / 1000));
						}
					});
					if ((Timer <= -5000) && Textures.Loaded) {
						TimerTick = false;
						if (Variables.GAMETYPE == Variables.GAMETYPE_BLUETOOTH) {
							MainActivity.bluetoothManager.stop();
							MainActivity.ChangeState(Variables.STATE_MAINMENU);
						}
						if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER) {
							MainActivity.SendMessage("Leave", Message.ADDRESS_TCP_SERVER, true);
							MainActivity.ChangeState(Variables.STATE_SERVER_MENU);
						}
						Dialogs.HideDialog(Dialogs.Dlg_Pause);
						Dialogs.DialogMessage(R.string.Disconnected, R.string.Timeout);
					}
				}
				
				Functions.Sleep(Config.BackgroundThreadSleep);
			}
		}
	}
}
