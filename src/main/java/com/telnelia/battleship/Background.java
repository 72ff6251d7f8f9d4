/*
 * Paints the backdrop for whichever screen Variables.STATE names, reading shared static state from
 * Variables and images from Textures. Its own images and positions, such as the nation flags, the
 * anchor and the text positions, are public fields the caller must fill in before the screens that
 * use them. The constructor builds the mirrored anchor once, so draw never transforms a bitmap per
 * frame. After the per-screen switch, draw may paint a splash overlay that covers everything drawn
 * in the switch.
 */
package com.telnelia.battleship;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

public class Background {
	/**
	 * Index into Textures.Yellow_Square for the splash frame; only a null element is checked, not
	 * the range, so it must stay below the array length.
	 */
	public int YellowSquareNumber;
	/**
	 * Position of the empires text on nation selection; EmpiresTextY also offsets the welcome text
	 * in the server menu.
	 */
	public int EmpiresTextX;
	public int EmpiresTextY;
	
	/**
	 * Drawn without a null check in the arrange and game screens, so it must be assigned before
	 * either is shown.
	 */
	public Bitmap NationLeft;
	public int NationLeftX;
	public int NationLeftY;
	public Bitmap NationRigth;
	public int NationRigthX;
	public int NationRigthY;
	
	private Bitmap anchor, anchorInv;
	public int AnchorX, AnchorY;
	
	/**
	 * Index into Textures.Fire on the after-game screen; draw only reads it, so whoever advances
	 * it must keep it in range.
	 */
	public int FireAnimation;
	
	
    public Background(Bitmap bmp, Bitmap anchorPic) {
        this.YellowSquareNumber = 0;
        this.anchor = anchorPic;
        FireAnimation = 0;
        
        // mirrored copy of the anchor, shown on the player's turn
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        // A -1 x-scale gives a bitmap of the same size flipped horizontally, so both anchors can
        // share AnchorX and AnchorY; filtering is off.
        anchorInv = Bitmap.createBitmap(anchorPic, 0, 0, anchorPic.getWidth(), anchorPic.getHeight(), matrix, false);
        
    }
    
	
    public void draw(Canvas canvas) {
    	switch (Variables.STATE) {
    	case Variables.STATE_STOPPED: { // splash
    		canvas.drawColor(Color.parseColor("#000066"));
    		// Both the array and the chosen frame are checked, so with no frame loaded only the
    		// fill colour shows.
    		if (Textures.Yellow_Square != null && Textures.Yellow_Square[YellowSquareNumber] != null) {
    			canvas.drawBitmap(Textures.Yellow_Square[YellowSquareNumber], Variables.ScreenWidth / 2 - Variables.Game_CellBigSize * 3, Variables.Game_CellBigSize * 2, null);
    			// The text sits half a cell below the frame, which starts at two cells: with a 40
    			// pixel cell and a 200 pixel frame, the frame is at y 80 and the text at 300.
    			canvas.drawBitmap(Textures.Yellow_Square_Text, Variables.ScreenWidth / 2 - Variables.Game_CellBigSize * 3, (int)(Variables.Game_CellBigSize * 2.5 + Textures.Yellow_Square[YellowSquareNumber].getHeight()), null);
    		}
    		break;
    	}
	    	case Variables.STATE_MAINMENU: { // title
	    		canvas.drawBitmap(Textures.bmp_background, 0, 0, null);
	    		if (Textures.Title != null)
	    			canvas.drawBitmap(Textures.Title, Variables.ScreenWidth / 2 - Textures.Title.getWidth() / 2, Variables.Game_CellBigSize * 1, null);
	    		break;
	    	}
	    	case Variables.STATE_NATIONCHOISE: { // nation selection
	    		canvas.drawBitmap(Textures.bmp_background, 0, 0, null);
	    		
	    		switch (Variables.GAMETYPE) {
	    		case Variables.GAMETYPE_ANDROID: {     	
	    			// The empires text shows only while Game_PlayerNation is -1; both game-type
	    			// branches behave the same.
	    			if (Variables.Game_PlayerNation == -1)
	    				if (Textures.bmp_empiresText != null) {
	    					canvas.drawBitmap(Textures.bmp_empiresText, EmpiresTextX, EmpiresTextY, null);
	    				}
	    			break;
	    		}
	    		case Variables.GAMETYPE_BLUETOOTH: case Variables.GAMETYPE_SERVER: {
	    			if (Variables.Game_PlayerNation == -1)
	    				if (Textures.bmp_empiresText != null) {
	    					canvas.drawBitmap(Textures.bmp_empiresText, EmpiresTextX, EmpiresTextY, null);
	    				}
	    			break;
	    		}
	    		}
	    		break;
	    	}
	    	case Variables.STATE_ARRANGE: {
	    		canvas.drawBitmap(Textures.bmp_background, 0, 0, null);
	    		canvas.drawBitmap(NationLeft, NationLeftX, NationLeftY, null);
	    		break;
	    	}
	    		case Variables.STATE_GAME: { // game
	        		canvas.drawBitmap(Textures.bmp_background, 0, 0, null);
	        		
	        		canvas.drawBitmap(NationLeft, NationLeftX, NationLeftY, null);
	        		
	        		// The right-hand nation always shows in a game against the device, and
	        		// otherwise only once OpponentReady is true.
	        		if (Variables.GAMETYPE == Variables.GAMETYPE_ANDROID)
	        			canvas.drawBitmap(NationRigth, NationRigthX, NationRigthY, null);
	        		else if (Variables.OpponentReady)
	        			canvas.drawBitmap(NationRigth, NationRigthX, NationRigthY, null);
	        		
	        		if (Variables.Game_PlayerTurn)
	        			canvas.drawBitmap(anchorInv, AnchorX, AnchorY, null);
	        		else
	        			canvas.drawBitmap(anchor, AnchorX, AnchorY, null);
	        		break;
	    		}
	    		case Variables.STATE_AFTERGAME: { // aftergame
	        		canvas.drawBitmap(Textures.bmp_background, 0, 0, null);
	        		if (Textures.AftergameText != null)
	        			canvas.drawBitmap(Textures.AftergameText, Variables.ScreenWidth / 2 - Textures.AftergameText.getWidth() / 2, Variables.Game_CellBigSize * 2, null);
	        		
	        		// The inner GAMETYPE test cannot hold once the outer one does, so the fire and
	        		// trophy appear in server games unless SERVERGAMETYPE is INGAME2, where either
	        		// score must reach 3; all other cases show the score line.
	        		if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER &&
	        				(Variables.GAMETYPE != Variables.GAMETYPE_SERVER || Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_INGAME2 || Variables.Game_PlayerScore == 3 || Variables.Game_EnemyScore == 3)) {
	        			Bitmap curfire = Textures.Fire[FireAnimation];
	        			canvas.drawBitmap(curfire, Variables.ScreenWidth / 2 - curfire.getWidth() / 2, (int)(Variables.ScreenHeight - Variables.Game_CellBigSize * 5.8 - curfire.getHeight()), null);
	        			canvas.drawBitmap(Textures.Kubok, Variables.ScreenWidth / 2 - Textures.Kubok.getWidth() / 2, Variables.ScreenHeight - Variables.Game_CellBigSize * 3 - Textures.Kubok.getHeight(), null);
	        		} else {
	        			// Entry 10 of cifri is centred on the screen, and the scores are placed
	        			// around it assuming every digit shares its width.
	        			canvas.drawBitmap(Textures.cifri[10], Variables.ScreenWidth / 2 - Textures.cifri[10].getWidth() / 2, (int)(Variables.Game_CellBigSize * 5.5), null);

	        			int cifra = 0;
	        			// player score, drawn right to left from the separator
	        			if (Variables.Game_PlayerScore != 0) {
	        				// Digits come off least significant first; pos 1 is the ones digit,
	        				// ending at the middle glyph's left edge, and each next digit sits one
	        				// width further left. With width 600 and digit width 30, the middle
	        				// glyph is at 285, and a score of 12 puts 2 at 255 and 1 at 225.
	        				for (int pos = 1, score = Variables.Game_PlayerScore; score > 0; pos++, score /= 10) {
	        					cifra = score % 10;
	        					canvas.drawBitmap(Textures.cifri[cifra], (Variables.ScreenWidth / 2 - Textures.cifri[cifra].getWidth() * (pos * 2 + 1) / 2), (int)(Variables.Game_CellBigSize * 5.5), null);
	        				}
	        			} else {	     
	        				// A zero score would skip the loop, so its single 0 is drawn where a
	        				// ones digit would go.
	        				canvas.drawBitmap(Textures.cifri[0], (Variables.ScreenWidth / 2 - Textures.cifri[0].getWidth() * 3 / 2), (int)(Variables.Game_CellBigSize * 5.5), null);
	        			}
	        			
	        			// enemy score, drawn to the right of the separator
	        			if (Variables.Game_EnemyScore != 0) {
	        				// The digit count is needed first because the number grows rightward
	        				// from the middle glyph, so the ones digit's place depends on how many
	        				// digits precede it.
	        				int size = 0;
	        				for (int score = Variables.Game_EnemyScore; score > 0; score /= 10) size++;
	        				for (int pos = 1, score = Variables.Game_EnemyScore; score > 0; pos++, score /= 10) {
	        					cifra = score % 10;
	        					// This reduces to centre + width*(size+1) - width*(2*pos+1)/2. For
	        					// 12 with width 30 on a 600 screen, 1 lands at 315, just right of
	        					// the glyph, and 2 at 345.
	        					canvas.drawBitmap(Textures.cifri[cifra], (Variables.ScreenWidth / 2 + Textures.cifri[cifra].getWidth() * (size * 2 + 2) / 2 - Textures.cifri[cifra].getWidth() * (pos * 2 + 1) / 2), (int)(Variables.Game_CellBigSize * 5.5), null);
	        				}
	        			} else
	        				canvas.drawBitmap(Textures.cifri[0], (Variables.ScreenWidth / 2 + Textures.cifri[0].getWidth() * 4 / 2 - Textures.cifri[0].getWidth() * 3 / 2), (int)(Variables.Game_CellBigSize * 5.5), null);

	        		}
	    			
	        		break;
	    		}
	    		case Variables.STATE_BLUETOOTH_MENU: case Variables.STATE_USERS: case Variables.STATE_WAITING: { // Bluetooth choose
	    			canvas.drawBitmap(Textures.bmp_background, 0, 0, null);
					
					// All three screens share this layout: the server icon is hidden on
					// STATE_USERS and the client icon on STATE_WAITING, while the centred
					// Bluetooth icon is drawn last, over both.
					if (Variables.STATE != Variables.STATE_USERS)
				    	if (Textures.bmp_BTserver != null) {
				    		canvas.drawBitmap(Textures.bmp_BTserver, Variables.ScreenWidth / 2 - Variables.Game_CellBigSize * 2 - Textures.bmp_BTserver.getWidth(), Variables.Game_CellBigSize * 2, null);
				    		canvas.drawBitmap(Textures.bmp_BTserver_text, Variables.ScreenWidth / 2 - Variables.Game_CellBigSize * 2 - Textures.bmp_BTserver_text.getWidth(), Variables.Game_CellBigSize * 2 + Textures.bmp_BTserver.getHeight(), null);
				    	}
					if (Variables.STATE != Variables.STATE_WAITING)
				    	if (Textures.bmp_BTclient != null) {
				    		canvas.drawBitmap(Textures.bmp_BTclient, Variables.ScreenWidth / 2 + Variables.Game_CellBigSize * 2, Variables.Game_CellBigSize * 2, null);
				    		canvas.drawBitmap(Textures.bmp_BTclient_text, Variables.ScreenWidth / 2 + Variables.Game_CellBigSize * 2, Variables.Game_CellBigSize * 2 + Textures.bmp_BTclient.getHeight(), null);
				    	}
					if (Textures.bmp_bluetooth != null)
						canvas.drawBitmap(Textures.bmp_bluetooth, Variables.ScreenWidth / 2 - Textures.bmp_bluetooth.getWidth() / 2, Variables.Game_CellBigSize * 2, null);
	    			break;
	    		}
	    		case Variables.STATE_SERVER_MENU: { // server menu duel/tournament
	    			canvas.drawBitmap(Textures.bmp_background, 0, 0, null);
					if (Textures.text_welcomeToServer != null)
						canvas.drawBitmap(Textures.text_welcomeToServer, Variables.Game_CellBigSize * 3, EmpiresTextY + Variables.Game_CellBigSize, null);
					// Duel is greyed while SERVERGAMETYPE is SEARCHING2 or the tournament is
					// selected; the tournament button mirrors this with SEARCHING1 and duel.
					if (Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_SEARCHING2 && Variables.servergametype_selected != Variables.SERVERGAMETYPE_SELECTED_TOURNIR)
						canvas.drawBitmap(Textures.play_duel, Variables.ScreenWidth / 2 - Variables.Game_CellBigSize, (int)(Variables.ScreenHeight / 2 - Textures.play_duel.getWidth() / 2 - Variables.Game_CellBigSize * 1.5), null);
					else
						canvas.drawBitmap(Textures.play_duel_gray, Variables.ScreenWidth / 2 - Variables.Game_CellBigSize, (int)(Variables.ScreenHeight / 2 - Textures.play_duel_gray.getWidth() / 2 - Variables.Game_CellBigSize * 1.5), null);
					if (Variables.SERVERGAMETYPE != Variables.SERVERGAMETYPE_SEARCHING1 && Variables.servergametype_selected != Variables.SERVERGAMETYPE_SELECTED_DUEL)
						canvas.drawBitmap(Textures.play_tournir, Variables.ScreenWidth / 2 + Variables.Game_CellBigSize * 4, (int)(Variables.ScreenHeight / 2 - Textures.play_tournir.getWidth() / 2 - Variables.Game_CellBigSize * 1.5), null);
					else
						canvas.drawBitmap(Textures.play_tournir_gray, Variables.ScreenWidth / 2 + Variables.Game_CellBigSize * 4, (int)(Variables.ScreenHeight / 2 - Textures.play_tournir_gray.getWidth() / 2 - Variables.Game_CellBigSize * 1.5), null);
	    			break;
	    		}
	    		default: {
	    			break;
	    		}
	    		}
    	
    	// This relies on the numeric order of the STATE constants: only states below
    	// STATE_MAINMENU get it. While Stopping is set and no game has been played, it repaints
    	// the fill and the last Yellow_Square frame over the switch output. It has no null checks,
    	// so the frames must be loaded, and the text offset uses frame 0's height.
    	if (Variables.Stopping && (!MainActivity.gameView.GamePlayed) && Variables.STATE < Variables.STATE_MAINMENU) {
    		canvas.drawColor(Color.parseColor("#000066"));
    		canvas.drawBitmap(Textures.Yellow_Square[Textures.Yellow_Square.length - 1], Variables.ScreenWidth / 2 - Variables.Game_CellBigSize * 3, Variables.Game_CellBigSize * 2, null);
			canvas.drawBitmap(Textures.Yellow_Square_Text, Variables.ScreenWidth / 2 - Variables.Game_CellBigSize * 3, (int)(Variables.Game_CellBigSize * 2.5 + Textures.Yellow_Square[0].getHeight()), null);
    	}
    }
}
