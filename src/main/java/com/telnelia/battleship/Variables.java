/*
 * Process-wide static state for the game. It holds the screen-derived layout of the big and small
 * fields, per-nation resource tables, codes for game type, server phase and screen state, option
 * and progress flags, and a price table for field cells. Load must run after ScreenWidth and
 * ScreenHeight are set and after MainActivity.activity exists. gameViewLoad then reads the
 * computed sizes and rebuilds CellPrices.
 */
package com.telnelia.battleship;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Variables {

	/**
	 * Must be set before Load, which derives every field size and position from them.
	 */
	static int ScreenWidth, ScreenHeight;

	/**
	 * Ratio of cell size to the cell bitmap's size, used as a factor for scaling textures to the
	 * big or small field.
	 */
	static float rateBig = 1f;
	static float rateSmall = 1f;
	static int Game_FieldSize;
	static int Game_CellBigSize;
	static int Game_FieldBigStartX, Game_FieldBigStartY;
	static boolean Loaded;
	static int Game_CellSmallSize;
	static int Game_FieldSmallStartX, Game_FieldSmallStartY;
	static boolean Game_PlayerWon;
	static boolean Game_PlayerTurn = true;
	static boolean Game_PlayerWonLastGame = true;
	/**
	 * -1 until a nation is chosen; otherwise an index into the per-nation tables below.
	 */
	static int Game_PlayerNation = -1;
	static int Game_EnemyNation = -1;
	static int Game_EnemyNation_afterGame = -1;
	/**
	 * Holds each index from 0 to 7 exactly once, giving an ordering of the eight nations.
	 */
	static final int[] nationOrder = { 0, 2, 3, 1, 5, 4, 6, 7, };
	final static String AppName = "BattleShip";
	static int Game_BotDifficulty = 2; // 1 - easy 2-medium 3 - hard

	/**
	 * Built by LoadCellPrices; only border cells get a non-zero value.
	 */
	static int[][] CellPrices;

	/**
	 * One row per nation, in the same index order as manResources, txtResources and
	 * manLookDirections, with four drawables per nation.
	 */
	static final int[][] shipResources = {
		{ R.drawable.ship_rim1, R.drawable.ship_rim2, R.drawable.ship_rim3, R.drawable.ship_rim4 },//Rim 
		{ R.drawable.ship_egip1, R.drawable.ship_egip2, R.drawable.ship_egip3, R.drawable.ship_egip4 },//Egip 
		{ R.drawable.ship_finik1, R.drawable.ship_finik2, R.drawable.ship_finik3, R.drawable.ship_finik4 }, //Finik
		{ R.drawable.ship_grek1, R.drawable.ship_grek2, R.drawable.ship_grek3, R.drawable.ship_grek4 }, //Grek
		{ R.drawable.ship_vik1, R.drawable.ship_vik2, R.drawable.ship_vik3, R.drawable.ship_vik4 }, //Viking 
		{ R.drawable.ship_china1, R.drawable.ship_china2, R.drawable.ship_china3, R.drawable.ship_china4 } ,//china
		{ R.drawable.ship_pir1, R.drawable.ship_pir2, R.drawable.ship_pir3, R.drawable.ship_pir4 },//pirat
		{ R.drawable.ship_amaz1, R.drawable.ship_amaz2, R.drawable.ship_amaz3, R.drawable.ship_amaz4 } //amazonki
	};
	
	static final int[] manResources = { 
		R.drawable.man_rome, // rim
		R.drawable.man_egypt, // egip
		R.drawable.man_phoenicia, //finic
		R.drawable.man_greece, // grek
		R.drawable.man_viking, // viking
		R.drawable.man_china, //china
		R.drawable.man_pirate, // pirat
		R.drawable.man_amazon // amaz
	};
	static final int[] txtResources = {
		R.drawable.txt_rome, // rim
		R.drawable.txt_egypt, // egip
		R.drawable.txt_phoenicia, //finic
		R.drawable.txt_greece, // grek
		R.drawable.txt_viking, // viking
		R.drawable.txt_china, //china
		R.drawable.txt_pirate, // pirat
		R.drawable.txt_amazon // amaz
	};
	
	static final int DIRECTION_LEFT = 0;
	static final int DIRECTION_RIGHT = 1;
	static final int DIRECTION_STRAIGHT = 2;
	/**
	 * One DIRECTION_ value per nation, indexed like manResources.
	 */
	static final int[] manLookDirections = { DIRECTION_RIGHT, DIRECTION_LEFT, DIRECTION_RIGHT, DIRECTION_LEFT,
			DIRECTION_STRAIGHT, DIRECTION_LEFT, DIRECTION_STRAIGHT, DIRECTION_STRAIGHT };
	
	static final int GAMETYPE_ANDROID 		= 1;
	static final int GAMETYPE_BLUETOOTH 	= 2;
	static final int GAMETYPE_SERVER 		= 3;
	
	static final int SERVERGAMETYPE_SELECTED_NONE	= 0;
	static final int SERVERGAMETYPE_SELECTED_DUEL	= 1;
	static final int SERVERGAMETYPE_SELECTED_TOURNIR= 2;
	
	/**
	 * Negative codes are transitional; each searching and in-game pair shares a tens digit, 11 and
	 * 12, then 21 and 22.
	 */
	static final int SERVERGAMETYPE_STOPPING	= -2;
	static final int SERVERGAMETYPE_CONNECTING	= -1;
	static final int SERVERGAMETYPE_INMENU		= 0;
	static final int SERVERGAMETYPE_SEARCHING1	= 11;
	static final int SERVERGAMETYPE_INGAME1		= 12;
	static final int SERVERGAMETYPE_SEARCHING2	= 21;
	static final int SERVERGAMETYPE_INGAME2		= 22;

	static final int STATE_STOPPED 			= 0;
	static final int STATE_MAINMENU 		= 1;
	static final int STATE_NATIONCHOISE 	= 2;
	static final int STATE_ARRANGE 			= 3;
	static final int STATE_GAME 			= 4;
	static final int STATE_AFTERGAME		= 5;
	static final int STATE_BLUETOOTH_MENU		= 6;
	static final int STATE_USERS			= 7;
	static final int STATE_WAITING			= 8;
	static final int STATE_SERVER_MENU		= 9;
	
	
	
	/**
	 * Lies outside the 0 to 9 range of the other screen states.
	 */
	static final int STATE_SUPPORT 			= -1;

	static int STATE = STATE_STOPPED;
	static int GAMETYPE = 0;
	static int SERVERGAMETYPE = SERVERGAMETYPE_INMENU;
	static int servergametype_selected = SERVERGAMETYPE_SELECTED_NONE;
	static int SERVERGAMETYPE_ONSERVER = Variables.SERVERGAMETYPE_INMENU;
	
	static boolean IsBluetoothServer = false;

	static int Game_PlayerScore = 0;
	static int Game_EnemyScore = 0;

	static boolean Option_BackSounds = true;
	static boolean Option_GameSounds = true;
	static boolean Option_EnemySounds = true;

	static boolean Option_EnabledBackSounds = true;
	static boolean Option_EnabledGameSounds = true;
	static boolean Option_EnabledEnemySounds = true;

	static boolean Busy = false;
	static boolean Stopping = false;
	static boolean Stopping_Can = false, Stopping_Final = false;
	static boolean OpponentReady=false;
	static boolean LeftGame=false;
	
	static boolean game_Paused = false;
	
	static boolean Game_EnemySurrendered=false;
	
	static boolean GameStarted=false, GameEnded=false;
	
	static void Load() {
		Game_FieldSize = 10;
		// Example with a 1280 by 720 screen: big cells are 720 / 13 = 55 px, leaving three spare
		// cell heights. The big field then starts at x 1280 - 550 - 110 = 620 and y 360 - 275 =
		// 85.
		Game_CellBigSize = ScreenHeight / (Game_FieldSize + 3);
		Game_FieldBigStartX = ScreenWidth - Game_FieldSize * Game_CellBigSize - Game_CellBigSize*2;
		Game_FieldBigStartY = ScreenHeight / 2 - Game_FieldSize
				* Game_CellBigSize / 2;
		Bitmap tempbmp = BitmapFactory.decodeResource(
				MainActivity.activity.getResources(), R.drawable.kletka_more);
		rateBig = Game_CellBigSize / (float) tempbmp.getWidth();

		// The small field gets the width left of the big field minus 2.5 big cells, capped at 7.5
		// big cells. At 1280 px, 620 - 137.5 = 482.5 is not below 412.5, so cells are (int) 412.5
		// / 10 = 41 px. At 960 px the big field starts at 300, 162.5 is below the cap, and cells
		// are 162 / 10 = 16 px.
		if ((Game_FieldBigStartX - Game_CellBigSize * 2.5) < (Game_CellBigSize * 7.5)) {
			// The cast applies before the division, so this is integer division by Game_FieldSize.
			Game_CellSmallSize = (int) (Game_FieldBigStartX - Game_CellBigSize * 2.5)
					/ Game_FieldSize;
			rateSmall = Game_CellSmallSize / (float) tempbmp.getWidth();
		} else {
			Game_CellSmallSize = (int) ((Game_CellBigSize) * 7.5)
					/ Game_FieldSize;
			rateSmall = Game_CellSmallSize / (float) tempbmp.getHeight();
		}
		// The small field ends one big cell left of the big field: at 1280 px, 620 - 410 - 55 =
		// 155.
		Game_FieldSmallStartX = Game_FieldBigStartX - Game_CellSmallSize
				* Game_FieldSize - Game_CellBigSize ;
		Game_FieldSmallStartY = Game_CellBigSize * 4;
		Loaded = true;
	}

	/**
	 * Load and the Textures bitmaps must be ready first, since positions come from
	 * Game_CellBigSize and bitmap sizes. The empires text is centred horizontally on a line five
	 * big cells down, and the anchor sits two big cells left of the big field.
	 */
	static void gameViewLoad(GameView gameView) {
		gameView.background = new Background(Textures.bmp_background,
				Textures.bmp_anchor);
		gameView.background.EmpiresTextX = Variables.ScreenWidth / 2
				- Textures.bmp_empiresText.getWidth() / 2;
		gameView.background.EmpiresTextY = Variables.Game_CellBigSize * 5
				- Textures.bmp_empiresText.getHeight() / 2;

		gameView.background.AnchorX = Variables.Game_FieldBigStartX
				- Variables.Game_CellBigSize * 2;
		gameView.background.AnchorY = (int) (Variables.Game_CellBigSize * 1.3);
		Variables.LoadCellPrices();
	}

	static void ChangeGameType(int NEWGAMETYPE) {
		GAMETYPE = NEWGAMETYPE;
	}
	
	/**
	 * A fresh array starts all zero. Corners get 65, the edge cells next to each corner get 40,
	 * and every other border cell gets 25, so all 36 border cells are priced and interior cells
	 * stay 0; for example [0][5] is 25 and [4][4] is 0. The indices run 0 to 9, matching the field
	 * size of 10 set by Load.
	 */
	static void LoadCellPrices() {
		Variables.CellPrices = new int[Game_FieldSize][Game_FieldSize];

		Variables.CellPrices[0][0] = Variables.CellPrices[0][9] = Variables.CellPrices[9][9] = Variables.CellPrices[9][0] = 65;
		Variables.CellPrices[0][1] = Variables.CellPrices[1][0] = Variables.CellPrices[8][0] = Variables.CellPrices[0][8] = Variables.CellPrices[9][8] = Variables.CellPrices[8][9] = Variables.CellPrices[9][1] = Variables.CellPrices[1][9] = 40;
		Variables.CellPrices[0][2] = Variables.CellPrices[2][0] = Variables.CellPrices[0][3] = Variables.CellPrices[3][0] = Variables.CellPrices[0][4] = Variables.CellPrices[4][0] = Variables.CellPrices[0][5] = Variables.CellPrices[5][0] = Variables.CellPrices[0][6] = Variables.CellPrices[6][0] = Variables.CellPrices[0][7] = Variables.CellPrices[7][0] = Variables.CellPrices[9][2] = Variables.CellPrices[2][9] = Variables.CellPrices[9][3] = Variables.CellPrices[3][9] = Variables.CellPrices[9][4] = Variables.CellPrices[4][9] = Variables.CellPrices[9][5] = Variables.CellPrices[5][9] = Variables.CellPrices[9][6] = Variables.CellPrices[6][9] = Variables.CellPrices[9][7] = Variables.CellPrices[7][9] = 25;
	}
}
