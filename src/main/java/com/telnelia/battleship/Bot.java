/*
 * Runs the computer opponent in a battleship game: it lays out its own fleet at random and shoots
 * at the opponent's grid. Turn picks a target by difficulty, but first tries to finish a ship it
 * has already hit. It passes the coordinates to DamageCell, which reveals the cell and updates
 * ship health. DamageCell then waits for the shot animation and either hands the turn to the
 * player or calls Turn again after a hit. EnemyField, shipsEnemy and gameView come from the caller
 * and are changed here, as are static flags in Variables such as Busy and Game_PlayerTurn. A cell
 * counts as hit while its FireAnim is not -1.
 */
package com.telnelia.battleship;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Bot {

	/**
	 * Selects both placement and shooting behaviour; only 1, 2 and 3 are handled, and any other
	 * value makes PlaceShips add nothing and Turn fire nothing.
	 */
	private int Difficulty;
	
	/**
	 * Opponent grid indexed [x][y]; DamageCell reveals cells and marks hits here, and every
	 * targeting method reads Visible and FireAnim from it.
	 */
	private Cell[][] EnemyField;
	/**
	 * Opponent's ships; DamageCell lowers their Health and marks sunk ones visible.
	 */
	private List<Ship> shipsEnemy;
	/**
	 * Receives the bot's own fleet from PlaceShips.
	 */
	private List<Ship> shipsBot;
	private GameView gameView;
	
	/**
	 * Roll from the previous untargeted turn at difficulty 2 or 3; each new roll must differ from
	 * it, so the same roll never repeats back to back. Starts at 0.
	 */
	private int LastShotWas;
	private int RanndomShot;
	/**
	 * Passed unchanged to every Ship that PlaceShips builds.
	 */
	private int Nation;
	
	public Bot(int Difficulty, Cell[][] EnemyField, List<Ship> shipsEnemy, List<Ship> shipsBot, GameView gameView, int Nation){
		this.gameView=gameView;
		this.Difficulty=Difficulty;
		this.EnemyField=EnemyField;
		this.shipsEnemy=shipsEnemy;
		this.shipsBot=shipsBot;
		this.Nation=Nation;
	}
	
	/**
	 * Adds one ship of four cells, two of three, three of two and four of one to shipsBot. Each
	 * loop draws a random cell and orientation and drops the ship when CanBePlaced rejects it, so
	 * it retries until CountShip reports the required number. The three difficulty cases run the
	 * same steps.
	 */
	public void PlaceShips(){
		Random rnd = new Random();
		Ship newShip;
		int randomX;
		int randomY;
		switch(Difficulty){
			case 1:
				while (CountShip(4, true, false)<1){
					newShip=new Ship(0, 0, 4, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					// Only accepted ships reach shipsBot, which is the list CountShip counts here,
					// so a rejected draw simply repeats the loop.
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				while (CountShip(3, true, false)<2){
					newShip=new Ship(0, 0, 3, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				while (CountShip(2, true, false)<3){
					newShip=new Ship(0, 0, 2, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				while (CountShip(1, true, false)<4){
					newShip=new Ship(0, 0, 1, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				break;
			case 2:
				while (CountShip(4, true, false)<1){
					newShip=new Ship(0, 0, 4, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				while (CountShip(3, true, false)<2){
					newShip=new Ship(0, 0, 3, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				while (CountShip(2, true, false)<3){
					newShip=new Ship(0, 0, 2, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				while (CountShip(1, true, false)<4){
					newShip=new Ship(0, 0, 1, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				break;
			case 3:
				while (CountShip(4, true, false)<1){
					newShip=new Ship(0, 0, 4, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				while (CountShip(3, true, false)<2){
					newShip=new Ship(0, 0, 3, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				while (CountShip(2, true, false)<3){
					newShip=new Ship(0, 0, 2, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				while (CountShip(1, true, false)<4){
					newShip=new Ship(0, 0, 1, false, true, gameView, Nation);
					newShip.Visible=false;
					randomX=rnd.nextInt(Variables.Game_FieldSize);
					randomY=rnd.nextInt(Variables.Game_FieldSize);
					if (rnd.nextInt(2)==1){
						newShip.Vertical=true;
					}else{
						newShip.Vertical=false;
					}
					if (newShip.CanBePlaced(randomX, randomY, false)){
						newShip.Place(randomX, randomY);
						shipsBot.add(newShip);
					}
				}
				break;
		}
	}
	
	/**
	 * Fires one shot per call; a hit makes DamageCell call Turn again, so a run of hits nests
	 * calls. Busy is raised here and cleared in DamageCell after the shot animation. A known
	 * unfinished ship always takes priority over the difficulty's search strategy.
	 */
	public void Turn(){
		if (!Variables.Stopping){
			Variables.Busy=true;
			Random rnd = new Random();
			Cell dmgCell = FindDamagedCell();
			switch (Difficulty) {
				case 1:
					if (dmgCell!=null){	
						DamageFoundShip(dmgCell);
					}else{
						RandomAttack();
					}
					break;
				case 2:
					if (dmgCell!=null){
						DamageFoundShip(dmgCell);
					}else{
						// Draws 0, 1 or 2, redrawing while it matches the last roll. Only 0 gives
						// a random shot, so a random shot never follows a random shot and the
						// aimed search runs at least every other turn.
						RanndomShot = rnd.nextInt(3);
						while (RanndomShot == LastShotWas) {
							RanndomShot = rnd.nextInt(3);
						}
						LastShotWas = RanndomShot;
						if (RanndomShot == 0) {
							RandomAttack();
						} else {
							LogicAttack();
						}
					}
					break;
				case 3:
					if (dmgCell!=null){
						DamageFoundShip(dmgCell);
					}else{
						// Draws 0 to 6, avoiding the last roll. 3 means a sniper shot when the
						// opponent still has a live one-cell ship, and 0 and 4 mean a random shot.
						// Every other value, including 3 with no such ship, means an aimed shot.
						RanndomShot = rnd.nextInt(7);
						while (RanndomShot == LastShotWas) {
							RanndomShot = rnd.nextInt(7);
						}
						LastShotWas = RanndomShot;
						if (RanndomShot == 3 && CountShip(1, false, true) > 0) {
							SniperAttack();
						} else {
							if (RanndomShot == 0 || RanndomShot == 4) {
								RandomAttack();
							} else {
								LogicAttack();
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Needs at least one hidden cell in EnemyField, otherwise the redraw loop never ends.
	 */
	private void RandomAttack(){
		Random rnd = new Random();
		int X=rnd.nextInt(Variables.Game_FieldSize);
		int Y=rnd.nextInt(Variables.Game_FieldSize);
		while (EnemyField[X][Y].Visible){
			X=rnd.nextInt(Variables.Game_FieldSize);
			Y=rnd.nextInt(Variables.Game_FieldSize);
		}
		DamageCell(X, Y);
	}
	
	private void LogicAttack(){
		Cell cell;
		cell=FindBestCell();
		DamageCell(cell.CellX, cell.CellY);
	}
	
	/**
	 * Aims at the stored LastCellX, LastCellY of a random live one-cell ship taken from
	 * gameView.FieldSmall. The list must not be empty, since Random.nextInt(0) throws; Turn first
	 * checks shipsEnemy for a live one-cell ship.
	 */
	private void SniperAttack(){
		Random rnd=new Random();
		List<Ship> ships= new ArrayList<Ship>();
		for (Ship ship:gameView.FieldSmall.ships) {
			if (ship.Type==1 && ship.Health>0){
				ships.add(ship);
			}
		}
		Ship dmgShip=ships.get(rnd.nextInt(ships.size()));
		DamageCell(dmgShip.LastCellX, dmgShip.LastCellY);
	}
	
	/**
	 * Scores every hidden cell and returns one of the highest-scoring cells at random. The score
	 * is 1, plus CountCellPrice in each of the four directions, plus Variables.CellPrices for that
	 * cell at difficulty 2 and 3. Every score is at least 1 and Max starts at 0, so the first
	 * hidden cell always enters the list; with no hidden cell the list stays empty and nextInt(0)
	 * throws.
	 */
	private Cell FindBestCell(){
		List<Cell> cells;
		cells=new ArrayList<Cell>();
		int price;
		int Max=0;
		Random rnd=new Random();
		for (int i=0; i<Variables.Game_FieldSize;i++){
			for (int j=0; j<Variables.Game_FieldSize;j++){
				if (!EnemyField[i][j].Visible){
					
					price=1;
					price+=CountCellPrice(EnemyField[i][j], -1, 0);
					price+=CountCellPrice(EnemyField[i][j], 1, 0);
					price+=CountCellPrice(EnemyField[i][j], 0, -1);
					price+=CountCellPrice(EnemyField[i][j], 0, 1);
					if (Difficulty==2 || Difficulty==3){
						price+=Variables.CellPrices[i][j];
					}
					// A higher score restarts the tie list and an equal score joins it, so tied
					// cells are picked with equal chance.
					if (price>Max){
						cells.clear();
						cells.add(EnemyField[i][j]);
						Max=price;
					}else if (price==Max){
						cells.add(EnemyField[i][j]);
					}
				}
			}
		}
		return cells.get(rnd.nextInt(cells.size()));
	}
	
	/**
	 * Counts up to three consecutive hidden cells from the given cell in direction (X, Y),
	 * stopping at the first revealed or off-field cell, weighted 20, 15 and 10 for steps one to
	 * three. It then adds 1 per hidden diagonal neighbour; that part ignores the direction, so
	 * FindBestCell counts the diagonals four times. Example: with the three cells to the right and
	 * all four diagonals hidden, the call for (1, 0) returns 20+15+10+4 = 49.
	 */
	private int CountCellPrice(Cell cell, int X, int Y){
		int price=0;
		for (int i=1;i<=3;i++){
			if (Functions.CellInField(cell.CellX+X*i, cell.CellY+Y*i) && !EnemyField[cell.CellX+X*i][cell.CellY+Y*i].Visible){
				price+=10+5*(3-i);
			}else{
				break;
			}
		}
		if (cell.CellX-1>=0 && cell.CellY-1>=0 && !EnemyField[cell.CellX-1][cell.CellY-1].Visible){
			price++;
		}
		if (cell.CellX+1<Variables.Game_FieldSize && cell.CellY-1>=0 && !EnemyField[cell.CellX+1][cell.CellY-1].Visible){
			price++;
		}
		if (cell.CellX-1>=0 && cell.CellY+1<Variables.Game_FieldSize && !EnemyField[cell.CellX-1][cell.CellY+1].Visible){
			price++;
		}
		if (cell.CellX+1<Variables.Game_FieldSize && cell.CellY+1<Variables.Game_FieldSize && !EnemyField[cell.CellX+1][cell.CellY+1].Visible){
			price++;
		}
		return price;
	}
	
	/**
	 * Returns 2 when a neighbour along X (X±1) is burning, 3 when only a neighbour along Y (Y±1)
	 * is, and 1 when neither is, so a lone hit gives no direction.
	 */
	private int ShipOrientation(int X, int Y){
		int Orientation = 1;
		if ((X-1>=0 && EnemyField[X-1][Y].FireAnim!=-1) || (X+1<Variables.Game_FieldSize && EnemyField[X+1][Y].FireAnim!=-1)){
			Orientation = 2;
		}else{
			if ((Y-1>=0 && EnemyField[X][Y-1].FireAnim!=-1) || (Y+1<Variables.Game_FieldSize && EnemyField[X][Y+1].FireAnim!=-1)){
				Orientation = 3;
			}
		}
		return Orientation;
	}
	
	/**
	 * Keeps attacking the ship that owns dmgCell. FindDamagedCell only returns a cell with at
	 * least one hidden orthogonal neighbour, which is what lets the random retry loop of case 1
	 * end.
	 */
	private void DamageFoundShip(Cell dmgCell){
		Random rnd = new Random();
		int RandomVertical;
		int RandomMove;
		switch (ShipOrientation(dmgCell.CellX, dmgCell.CellY)){
			case 1: do {
				RandomVertical = rnd.nextInt(2);
				RandomMove = rnd.nextInt(2);
				if (RandomVertical == 0 && RandomMove == 0 && dmgCell.CellX-1>=0 && !EnemyField[dmgCell.CellX-1][dmgCell.CellY].Visible){
					DamageCell(dmgCell.CellX-1, dmgCell.CellY);
					// This break leaves the do-while, not the switch; the break after the loop
					// then exits the switch.
					break;
				}
	
				if (RandomVertical == 0 && RandomMove == 1 && dmgCell.CellX+1<Variables.Game_FieldSize && !EnemyField[dmgCell.CellX+1][dmgCell.CellY].Visible){
					DamageCell(dmgCell.CellX+1, dmgCell.CellY);
					break;
				}
	
				if (RandomVertical == 1 && RandomMove == 0 && dmgCell.CellY-1>=0 && !EnemyField[dmgCell.CellX][dmgCell.CellY-1].Visible){
					DamageCell(dmgCell.CellX, dmgCell.CellY-1);
					break;
				}
	
				if (RandomVertical == 1 && RandomMove == 1 && dmgCell.CellY+1<Variables.Game_FieldSize && !EnemyField[dmgCell.CellX][dmgCell.CellY+1].Visible){
					DamageCell(dmgCell.CellX, dmgCell.CellY+1);
					break;
				}
				} while (true);
				break;
			case 2:
				RandomMove = rnd.nextInt(2);
				// If neither end of the burning line along this axis has a hidden cell,
				// TryToAttack bounces back and forth until the stack overflows, and the game falls
				// back to the main menu.
				try{
					if (RandomMove == 0){
						TryToAttack(dmgCell.CellX, dmgCell.CellY, -1, 0);
					}else{
						TryToAttack(dmgCell.CellX, dmgCell.CellY, 1, 0);
					}
				}catch (StackOverflowError e){
					MainActivity.ChangeState(Variables.STATE_MAINMENU);
				}
				break;
			case 3:
				RandomMove = rnd.nextInt(2);
				try{
					if (RandomMove == 0){
						TryToAttack(dmgCell.CellX, dmgCell.CellY, 0, -1);
					}else{
						TryToAttack(dmgCell.CellX, dmgCell.CellY, 0, 1);
					}
				}catch (StackOverflowError e){
					MainActivity.ChangeState(Variables.STATE_MAINMENU);
				}
				break;
		}
	}
	
	/**
	 * Walks from (X, Y) in step (mX, mY) across burning cells and shoots the first hidden cell; an
	 * off-field cell or a revealed non-burning cell reverses the step. Example: hits at x 3 and 4
	 * on row 5, starting at x 3 moving +1: x 4 burns, x 5 is hidden and gets shot. Had x 5 been a
	 * revealed miss, the walk would turn there, pass x 4 and 3 and shoot x 2 if hidden.
	 */
	private void TryToAttack(int X, int Y, int mX, int mY){
		if (X>=0 && X<Variables.Game_FieldSize && Y>=0 && Y<Variables.Game_FieldSize && (!EnemyField[X][Y].Visible || EnemyField[X][Y].FireAnim!=-1)){
			if (EnemyField[X][Y].FireAnim!=-1){
				TryToAttack(X+mX, Y+mY, mX, mY);
			}else{
				DamageCell(X, Y);
			}
		}else{
			TryToAttack(X+(-mX), Y+(-mY), -mX, -mY);
		}
	}
	
	/**
	 * Resolves one shot at (X, Y) and then blocks the calling thread, polling every 50 ms until
	 * gameView.AfterShootTime, set to 500 here, is no longer positive. It polls WaitTime the same
	 * way when WonGame(false) reports true. A miss hands the turn to the player.
	 */
	private void DamageCell(int X, int Y){
		EnemyField[X][Y].BoomAnim=0;
		EnemyField[X][Y].Visible=true;
		if (EnemyField[X][Y].Engaged){
			EnemyField[X][Y].FireAnim=0;
			// Cells are matched by coordinates against the first Type entries of each ship's cells
			// array, so any ship covering (X, Y) loses one health.
			for (Ship ship:shipsEnemy){
				for (int k = 0; k < ship.Type; k++){
					if (ship.cells[k].CellX == X && ship.cells[k].CellY == Y){
						ship.Health--;
						// On sinking, the box one cell wider than the ship on every side is
						// revealed, clipped to the field. Example: a horizontal three-cell ship
						// with LastCellX 2 and LastCellY 4 reveals x 1 to 5 on rows 3 to 5. This
						// leaves its burning cells with no hidden neighbour, so FindDamagedCell
						// skips them afterwards.
						if (ship.Health <= 0){
							if (ship.Vertical){
								for (int ii = ship.LastCellY-1; ii <= ship.LastCellY + ship.Type; ii++){
									for (int jj = ship.LastCellX-1; jj <= ship.LastCellX+1; jj++){
										if (ii>=0 && ii<Variables.Game_FieldSize && jj>=0 && jj<Variables.Game_FieldSize){
											EnemyField[jj][ii].Visible = true;
										}
									}
								}
							}else{
								for (int ii = ship.LastCellX-1; ii <= ship.LastCellX + ship.Type; ii++) {
									for (int jj = ship.LastCellY - 1; jj <= ship.LastCellY + 1; jj++) {
										if (ii>=0 && ii<Variables.Game_FieldSize && jj>=0 && jj<Variables.Game_FieldSize) {
											EnemyField[ii][jj].Visible = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// The boom sound plays for every shot, and the fire sound is added on a hit.
		if (Variables.Option_EnemySounds){
			MainActivity.soundManager.playSound(SoundManager.SOUND_BOOM, 0);
		}
		if (EnemyField[X][Y].Engaged && Variables.Option_EnemySounds){
			MainActivity.soundManager.playSound(SoundManager.SOUND_FIRE, 0);
		}
		gameView.AfterShootTime=500;
		// Any enemy ship with Health at or below zero is shown, including one sunk by this shot.
		if (EnemyField[X][Y].Engaged){
			for (Ship ship:shipsEnemy){
				if (ship.Health<=0){
					ship.Visible=true;
				}
			}
		}else{
			Variables.Game_PlayerTurn=true;
		}
		while (gameView.AfterShootTime>0){
			Functions.Sleep(50);
		}
		Variables.Busy=false;
		// On a bot win, Game_EnemyNation is copied to Game_EnemyNation_afterGame, the player's win
		// flags are cleared and the enemy score rises. The ships of gameView.FieldBig are shown.
		// The after-game state opens once WaitTime runs out, unless Textures.Loaded has turned
		// false meanwhile.
		if (gameView.WonGame(false)){
			Variables.Game_EnemyNation_afterGame = Variables.Game_EnemyNation;
			Variables.GameEnded=true;
			gameView.WaitTime=5000;
			MainActivity.soundManager.playSound(SoundManager.SOUND_KOLOKOL, 0);
			for (Ship ship:gameView.FieldBig.ships){
				ship.Visible=true;
			}
			Variables.Game_PlayerWon=false;
			Variables.Game_PlayerWonLastGame=false;
			Variables.Game_EnemyScore++;
			while (gameView.WaitTime>0 && Textures.Loaded){
				Functions.Sleep(50);
			}
			Variables.Game_PlayerTurn=false;
			if (Textures.Loaded) {
				MainActivity.ChangeState(Variables.STATE_AFTERGAME);
			}
		}else{
			// After a hit nothing here sets Game_PlayerTurn, so while it stays false the bot takes
			// another turn inside this call.
			if (!Variables.Game_PlayerTurn) {
				Turn();
			}
		}
	}
	
	/**
	 * Counts ships of the given Type in shipsBot when Bot is true or in shipsEnemy otherwise;
	 * OnlyAlive limits the count to ships with positive Health.
	 */
	private int CountShip(int Type, boolean Bot, boolean OnlyAlive){
		int Count=0;
		if (OnlyAlive){
			if (Bot){
				for (Ship ship:shipsBot){
					if (ship.Type==Type && ship.Health>0){
						Count++;
					}
				}
			}else{
				for (Ship ship:shipsEnemy){
					if (ship.Type==Type && ship.Health>0){
						Count++;
					}
				}
			}
		}else{
			if (Bot){
				for (Ship ship:shipsBot){
					if (ship.Type==Type){
						Count++;
					}
				}
			}else{
				for (Ship ship:shipsEnemy){
					if (ship.Type==Type){
						Count++;
					}
				}
			}
		}
		return Count;
	}
	
	/**
	 * Scans x-major for the first burning cell that still has a hidden orthogonal neighbour and
	 * returns null when none exists. Burning cells of sunk ships are skipped because sinking
	 * reveals their surroundings.
	 */
	private Cell FindDamagedCell(){
		for (int i=0; i<Variables.Game_FieldSize;i++){
			for (int j=0; j<Variables.Game_FieldSize;j++){
				if (EnemyField[i][j].FireAnim!=-1){
					if ((i-1>=0 && !EnemyField[i-1][j].Visible) || (i+1<Variables.Game_FieldSize && !EnemyField[i+1][j].Visible) || (j-1>=0 && !EnemyField[i][j-1].Visible) || (j+1<Variables.Game_FieldSize && !EnemyField[i][j+1].Visible)){
						return EnemyField[i][j];
					}
				}
			}
		}
		return null;
	}
}
