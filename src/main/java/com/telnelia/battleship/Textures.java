/*
 * Decodes drawable resources into Android bitmaps sized for the current screen and keeps them in
 * static fields that act as one shared cache for the game's drawing code. Load fills each slot
 * only while it is still null, so calling it again rebuilds just what is missing, while UnLoad
 * recycles and clears much of the cache so that a later Load decodes those parts again. Every size
 * comes from Variables (screen size, big and small cell sizes, rateBig and rateSmall) and
 * resources come from MainActivity.activity, so both must be ready before Load runs.
 */
package com.telnelia.battleship;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Textures {
	/**
	 * Set to true only as the last step of Load and back to false as the first step of UnLoad.
	 */
	static boolean Loaded=false;
	static Bitmap bmp_background,bmp_empiresText,man_big,txt_big,bmp_anchor,Venok,Kubok,Title,play_duel,play_tournir
					,play_duel_gray,play_tournir_gray,bmp_Big_NoSea,bmp_Big_RedSea,bmp_Big_Sea,bmp_Small_Sea,bmp_Small_RedSea
					,bmp_Small_NoSea,bmp_isNotOpened,text_welcomeToServer,bmp_glow_big,bmp_glow_small,Vaza,AftergameText;
	/**
	 * Array slots are filled lazily by Load; a null slot means that image still has to be decoded
	 * and scaled.
	 */
	static Bitmap[] manC,txtC,manB,txtB,cifri,Fire,Yellow_Square;
	static Bitmap[] fire_Big,fire_Ball,boom_Big,fire_Small,boom_Small;
	static Bitmap[][] shipHBmps_Big,shipVBmps_Big,shipHBmps_Small,shipVBmps_Small
				,shipHBmps_Transparent;
	static Bitmap Yellow_Square_Text;
	static Bitmap bmp_bluetooth,bmp_BTclient,bmp_BTserver,bmp_BTclient_gray,bmp_BTserver_gray
			,bmp_BTclient_text,bmp_BTserver_text,bmp_BTclient_text_gray,bmp_BTserver_text_gray;
	/**
	 * Language code seen by the previous Load; it starts as null, so the first Load always counts
	 * as a locale change.
	 */
	static String locale;
	
	static void Load() {
		// The local locale declared below shadows the field, which is why the field is written as
		// Textures.locale.
		boolean newLocale=false;
		final Configuration config = MainActivity.activity.getResources().getConfiguration();
		final String locale=config.locale.getLanguage();
		if(!locale.equals(Textures.locale)){
			Textures.locale=locale;
			newLocale=true;
		}
		// The array lengths double as frame counts: the sprite-sheet loops below split each strip
		// into array.length equal columns, so changing a length changes how the strip is cut.
		if(Fire==null)Fire=new Bitmap[64];
		if(fire_Big==null)fire_Big=new Bitmap[4];
		if(fire_Ball==null)fire_Ball=new Bitmap[4];
		if(boom_Big==null)boom_Big=new Bitmap[6];
		if(fire_Small==null)fire_Small=new Bitmap[4];
		if(boom_Small==null)boom_Small=new Bitmap[6];
		if(cifri==null)cifri=new Bitmap[11];
		
		if(bmp_background==null)
		{
			Bitmap tempBitmap = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.papirus_fon);
			// The background is stretched to exactly the screen size, ignoring the image's aspect
			// ratio.
			tempBitmap=Bitmap.createScaledBitmap(tempBitmap, Variables.ScreenWidth, Variables.ScreenHeight, true);
				
			// Redrawing into an RGB_565 bitmap drops the alpha channel and uses two bytes per
			// pixel instead of four; the full-colour scaled copy is recycled right after the draw.
			bmp_background = Bitmap.createBitmap(tempBitmap.getWidth(), tempBitmap.getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmp_background);
			Paint paint = new Paint();
			paint.setFilterBitmap(true); 
			canvas.drawBitmap(tempBitmap, 0, 0,paint);
			tempBitmap.recycle();
		}
		if(bmp_anchor==null)
		{
			bmp_anchor = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.anchor);
			// The anchor is scaled 1.2 times beyond rateBig; with rateBig 0.8 a 100-pixel-wide
			// image becomes 96 pixels.
			bmp_anchor = Bitmap.createScaledBitmap(bmp_anchor, (int)(bmp_anchor.getWidth()*Variables.rateBig*1.2)
					, (int)(bmp_anchor.getHeight()*Variables.rateBig*1.2), true);
		}
		// the text image is localized, so it is reloaded when the language changes
		if(bmp_empiresText==null|| newLocale)
		{
			bmp_empiresText = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.txt_choice);
			// The text is scaled so its width fills the space left of the big field minus 3.5
			// cells; for example a start X of 400 and cells of 40 give 260, so a 520-pixel-wide
			// image gets a factor of 0.5 and keeps its aspect ratio.
			float EmpiresRate=(float)(Variables.Game_FieldBigStartX-
					Variables.Game_CellBigSize*3.5);
			EmpiresRate=EmpiresRate/bmp_empiresText.getWidth();
			bmp_empiresText = Bitmap.createScaledBitmap(bmp_empiresText, (int)(bmp_empiresText.getWidth()*EmpiresRate)
					, (int)(bmp_empiresText.getHeight()*EmpiresRate), true);
		}
		
		// All four arrays are sized from manResources, so txtResources must be at least that long
		// for the second loop to stay in bounds.
		if(manC==null)manC=new Bitmap[Variables.manResources.length];
		if(txtC==null)txtC=new Bitmap[Variables.manResources.length];
		if(manB==null)manB=new Bitmap[Variables.manResources.length];
		if(txtB==null)txtB=new Bitmap[Variables.manResources.length];
		
		for(int i=0;i<Variables.manResources.length;i++){
			if(manC[i]==null)
			{
				manC[i] = BitmapFactory.decodeResource(MainActivity.activity.getResources(), Variables.manResources[i]);
				manC[i] = Bitmap.createScaledBitmap(manC[i], (int)(manC[i].getWidth()*Variables.rateBig)
						, (int)(manC[i].getHeight()*Variables.rateBig), true);
			}
			if(manB[i]==null)
			{
				manB[i] = BitmapFactory.decodeResource(MainActivity.activity.getResources(), Variables.manResources[i]);
				// manB and txtB come from the same resources as manC and txtC but are 1.3 times
				// larger; a 200-pixel width at rateBig 1.0 gives 200 and 260.
				manB[i] = Bitmap.createScaledBitmap(manB[i], (int)(manB[i].getWidth()*Variables.rateBig*1.3)
						, (int)(manB[i].getHeight()*Variables.rateBig*1.3), true);
			}
		}
		for(int i=0;i<Variables.manResources.length;i++){
			if(txtC[i]==null)
			{
				txtC[i] = BitmapFactory.decodeResource(MainActivity.activity.getResources(), Variables.txtResources[i]);
				txtC[i]=Bitmap.createScaledBitmap(txtC[i], (int)(txtC[i].getWidth()*Variables.rateBig)
						, (int)(txtC[i].getHeight()*Variables.rateBig), true);
			}
			if(txtB[i]==null)
			{
				txtB[i] = BitmapFactory.decodeResource(MainActivity.activity.getResources(), Variables.txtResources[i]);
				txtB[i]=Bitmap.createScaledBitmap(txtB[i], (int)(txtB[i].getWidth()*Variables.rateBig*1.3)
						, (int)(txtB[i].getHeight()*Variables.rateBig*1.3), true);
			}
		}
		if(bmp_Big_Sea==null)
		{
			bmp_Big_Sea = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.kletka_more);
			bmp_Big_Sea=Bitmap.createScaledBitmap(bmp_Big_Sea, Variables.Game_CellBigSize
					, Variables.Game_CellBigSize, true);
		}
		if(bmp_Big_RedSea==null)
		{
			bmp_Big_RedSea = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.kletka_more_red);
			bmp_Big_RedSea=Bitmap.createScaledBitmap(bmp_Big_RedSea, Variables.Game_CellBigSize
					, Variables.Game_CellBigSize, true);
		}
		if(bmp_Big_NoSea==null)
		{
			bmp_Big_NoSea = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.kletka_pusto);
			bmp_Big_NoSea=Bitmap.createScaledBitmap(bmp_Big_NoSea, Variables.Game_CellBigSize
					, Variables.Game_CellBigSize, true);
		}
		
		// Ship arrays have four columns per resource row, so each row of shipResources may hold at
		// most four entries.
		if(shipHBmps_Transparent==null)
			shipHBmps_Transparent=new Bitmap[Variables.shipResources.length][4];
		if(shipHBmps_Big==null)
			shipHBmps_Big=new Bitmap[Variables.shipResources.length][4];
		if(shipVBmps_Big==null)
			shipVBmps_Big=new Bitmap[Variables.shipResources.length][4];
		if(shipHBmps_Small==null)
			shipHBmps_Small=new Bitmap[Variables.shipResources.length][4];
		if(shipVBmps_Small==null)
			shipVBmps_Small=new Bitmap[Variables.shipResources.length][4];
		for(int i=0;i<Variables.shipResources.length;i++)
			for(int j=0;j<Variables.shipResources[i].length;j++){
				if(shipHBmps_Big[i][j]==null){
					shipHBmps_Big[i][j] = BitmapFactory.decodeResource(MainActivity.activity.getResources(),
							Variables.shipResources[i][j]);
					shipHBmps_Big[i][j] = Bitmap.createScaledBitmap(shipHBmps_Big[i][j]
							, (int)( shipHBmps_Big[i][j].getWidth()*Variables.rateBig), 
							(int)( shipHBmps_Big[i][j].getHeight()*Variables.rateBig), true);
					// The vertical image is rotated by -90 degrees from the freshly scaled
					// horizontal one inside the same null check, so a vertical slot is filled only
					// on a call where its horizontal slot was still empty.
					shipVBmps_Big[i][j]=Functions.RotateBitmap(shipHBmps_Big[i][j], -90);
				}
				if(shipHBmps_Small[i][j]==null){
					shipHBmps_Small[i][j] = BitmapFactory.decodeResource(MainActivity.activity.getResources(),
							Variables.shipResources[i][j]);
					shipHBmps_Small[i][j] = Bitmap.createScaledBitmap(shipHBmps_Small[i][j]
							, (int)( shipHBmps_Small[i][j].getWidth()*Variables.rateSmall),
							(int)( shipHBmps_Small[i][j].getHeight()*Variables.rateSmall), true);
					shipVBmps_Small[i][j]=Functions.RotateBitmap(shipHBmps_Small[i][j], -90);
				}
			}
		// Unlike the other slots, these are rebuilt on every Load call, whether or not they
		// already hold a bitmap.
		for(int i=0;i<shipHBmps_Big.length;i++)
			for(int j=0;j<shipHBmps_Big[i].length;j++)
				shipHBmps_Transparent[i][j]=Functions.adjustTransparency(shipHBmps_Big[i][j]);
		
		
		if(play_duel==null){
			play_duel = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.venok_duel);
			// Both menu images are squares five big cells wide; with 40-pixel cells that is 200 by
			// 200.
			play_duel = Bitmap.createScaledBitmap(play_duel, Variables.Game_CellBigSize*5
					, Variables.Game_CellBigSize*5, true);
		}
		if(play_duel_gray==null){
			// The gray variant is derived from play_duel, so it must come after play_duel has been
			// loaded; the same holds for play_tournir_gray.
			play_duel_gray=Functions.adjustTransparency(play_duel);
		}
		if(play_tournir==null){
			play_tournir = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.venok_turnir);
			play_tournir = Bitmap.createScaledBitmap(play_tournir, Variables.Game_CellBigSize*5
					, Variables.Game_CellBigSize*5, true);
		}
		if(play_tournir_gray==null){
			play_tournir_gray=Functions.adjustTransparency(play_tournir);
		}
		
		// This strip is decoded on every Load, even when no slot needs it, and it serves both
		// fire_Big and fire_Small, so it is recycled only after the small frames are cut.
		Bitmap fire = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.fire_full);
		for(int n=0;n<fire_Big.length;n++)
		if(fire_Big[n]==null){
			// Frame n starts at x = width / length * n; with a 400-pixel strip and four frames
			// each frame is 100 pixels wide and frame 2 starts at 200. Integer division drops any
			// remainder, so a 403-pixel strip still gives 100-pixel frames.
			Bitmap tempFire = Bitmap.createBitmap(fire,
					fire.getWidth() / fire_Big.length * n, 0,
					fire.getWidth() / fire_Big.length,
					fire.getHeight());
			tempFire = Bitmap.createScaledBitmap(tempFire, (int)(tempFire.getWidth()*Variables.rateBig)
					, (int)(tempFire.getHeight()*Variables.rateBig), true);
			
			fire_Big[n] = tempFire;
		}
		Bitmap fireBall = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.fire_ball_full);
		for(int n=0;n<fire_Ball.length;n++)
		if(fire_Ball[n]==null){
			Bitmap tempFireBall = Bitmap.createBitmap(fireBall,
					fireBall.getWidth() / fire_Ball.length * n, 0,
					fireBall.getWidth() / fire_Ball.length,
					fireBall.getHeight());
			tempFireBall= Bitmap.createScaledBitmap(tempFireBall, (int)(tempFireBall.getWidth()*Variables.rateBig)
					, (int)(tempFireBall.getHeight()*Variables.rateBig), true);
			
			fire_Ball[n] = tempFireBall;
		}
		fireBall.recycle();
		// The boom strip feeds both boom_Big and boom_Small and is recycled only after both loops
		// have run.
		Bitmap boom = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.fire_circle_full);
		for(int n=0;n<boom_Big.length;n++)
		if(boom_Big[n]==null){
			Bitmap tempBoom= Bitmap.createBitmap(boom,
					boom.getWidth() / boom_Big.length * n, 0,
					boom.getWidth() / boom_Big.length, 
					boom.getHeight());
			tempBoom=Bitmap.createScaledBitmap(tempBoom, (int)(tempBoom.getWidth()*Variables.rateBig)
					, (int)(tempBoom.getHeight()*Variables.rateBig), true);
			
			boom_Big[n] = tempBoom;
		}
		
		
		// Small cells reuse the big-cell resources, scaled to Game_CellSmallSize instead.
		if(bmp_Small_Sea==null)
		{
			bmp_Small_Sea = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.kletka_more);
			bmp_Small_Sea=Bitmap.createScaledBitmap(bmp_Small_Sea, Variables.Game_CellSmallSize
					, Variables.Game_CellSmallSize, true);
		}
		if(bmp_Small_RedSea==null)
		{
			bmp_Small_RedSea = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.kletka_more_red);
			bmp_Small_RedSea=Bitmap.createScaledBitmap(bmp_Small_RedSea, Variables.Game_CellSmallSize
					, Variables.Game_CellSmallSize, true);
		}
		if(bmp_Small_NoSea==null)
		{
			bmp_Small_NoSea = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.kletka_pusto);
			bmp_Small_NoSea=Bitmap.createScaledBitmap(bmp_Small_NoSea, Variables.Game_CellSmallSize
					, Variables.Game_CellSmallSize, true);
		}
		
		for(int n=0;n<fire_Small.length;n++)
		if(fire_Small[n]==null){
			Bitmap tempFire = Bitmap.createBitmap(fire,
					fire.getWidth() / fire_Small.length * n, 0,
					fire.getWidth() / fire_Small.length,
					fire.getHeight());
			tempFire = Bitmap.createScaledBitmap(tempFire, (int)(tempFire.getWidth()*Variables.rateSmall)
					, (int)(tempFire.getHeight()*Variables.rateSmall), true);
			
			fire_Small[n] = tempFire;
		}
		fire.recycle();
		for(int n=0;n<boom_Small.length;n++)
		if(boom_Small[n]==null){
			Bitmap tempBoom= Bitmap.createBitmap(boom,
					boom.getWidth() / boom_Small.length * n, 0,
					boom.getWidth() / boom_Small.length, 
					boom.getHeight());
			tempBoom=Bitmap.createScaledBitmap(tempBoom, (int)(tempBoom.getWidth()*Variables.rateSmall)
					, (int)(tempBoom.getHeight()*Variables.rateSmall), true);
			
			boom_Small[n] = tempBoom;
		}
		boom.recycle();
		
		if(bmp_glow_big==null)
		{
			bmp_glow_big = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.glow);
			// The glow covers the field plus one cell on each side; a field size of 10 with
			// 40-pixel cells gives a 480 by 480 bitmap.
			bmp_glow_big=Bitmap.createScaledBitmap(bmp_glow_big, Variables.Game_CellBigSize*(Variables.Game_FieldSize+2)
					, Variables.Game_CellBigSize*(Variables.Game_FieldSize+2), true);
		}
		if(bmp_glow_small==null)
		{
			bmp_glow_small = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.glow);
			bmp_glow_small=Bitmap.createScaledBitmap(bmp_glow_big, Variables.Game_CellSmallSize*(Variables.Game_FieldSize+2)
					, Variables.Game_CellSmallSize*(Variables.Game_FieldSize+2), true);
		}
		
		// Indices 0 through 9 map to the cifra_0 through cifra_9 resources and index 10 maps to
		// cifra_tire, matching the array length of 11.
		for(int i=0;i<cifri.length;i++){
			if(cifri[i]==null){
				int resource=-1;
				switch(i){
				default:
					break;
				case 0:resource=R.drawable.cifra_0;	break;
				case 1:resource=R.drawable.cifra_1;	break;
				case 2:resource=R.drawable.cifra_2;	break;
				case 3:resource=R.drawable.cifra_3;	break;
				case 4:resource=R.drawable.cifra_4;	break;
				case 5:resource=R.drawable.cifra_5;	break;
				case 6:resource=R.drawable.cifra_6;	break;
				case 7:resource=R.drawable.cifra_7;	break;
				case 8:resource=R.drawable.cifra_8;	break;
				case 9:resource=R.drawable.cifra_9;	break;
				case 10:resource=R.drawable.cifra_tire;	break;
				}
				Bitmap tempCifra = BitmapFactory.decodeResource(MainActivity.activity.getResources(), resource);
				// These images are scaled to twice rateBig.
				tempCifra= Bitmap.createScaledBitmap(tempCifra, (int)(tempCifra.getWidth()*Variables.rateBig*2f)
						, (int)(tempCifra.getHeight()*Variables.rateBig*2f), true);
				
				cifri[i] = tempCifra;
			}
		}
		
		if(Venok==null){
			Venok = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.venok);
			Venok = Bitmap.createScaledBitmap(Venok, (int)(Venok.getWidth()*Variables.rateBig*1.3)
					, (int)(Venok.getHeight()*Variables.rateBig*1.3), true);
		}
		if(Kubok==null){
			Kubok = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.kubok);
			// Kubok is forced to a square four big cells wide, whatever the source aspect ratio.
			Kubok = Bitmap.createScaledBitmap(Kubok, Variables.Game_CellBigSize*4
					, Variables.Game_CellBigSize*4, true);
		}
		if(Vaza==null){
			Vaza = BitmapFactory.decodeResource(MainActivity.activity.getResources(), R.drawable.vaza);
			// Integer arithmetic sets the height: with 40-pixel cells, 40*2/3 is 80/3, which
			// truncates to 26, under a 160-pixel width.
			Vaza = Bitmap.createScaledBitmap(Vaza, Variables.Game_CellBigSize*4
					, Variables.Game_CellBigSize*2/3, true);
		}
		
		// ogon_full is an 8x8 sprite sheet of fire frames
		boolean FireFullyLoaded=true;
		// The sheet is decoded again only if at least one of the 64 frames is missing; the index
		// i+j*8 runs row by row, so column 3 of row 2 is slot 19.
		for(int j=0;j<8;j++)
			for(int i=0;i<8;i++)
				if(Fire[i+j*8]==null) FireFullyLoaded=false;
		if(!FireFullyLoaded)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled=false decodes at the resource's own pixel size with no density scaling, so
			// dividing by 8 follows the sheet's actual grid.
			options.inScaled = false;
			fire = BitmapFactory.decodeResource(MainActivity.activity.getResources(),
					R.drawable.ogon_full, options);
			for(int j=0;j<8;j++)
				for(int i=0;i<8;i++)
					if(Fire[i+j*8]==null)
					{
						Fire[i+j*8] = Bitmap.createBitmap(fire,
								fire.getWidth() / 8 * i, fire.getHeight() / 8 * j,
								fire.getWidth() / 8, fire.getHeight() / 8);
						// Each frame is stretched to three cells wide and four tall, which is 120
						// by 160 pixels with 40-pixel cells, regardless of the frame's own
						// proportions.
						Fire[i+j*8] = Bitmap.createScaledBitmap(Fire[i+j*8],
								 Variables.Game_CellBigSize*3
								, Variables.Game_CellBigSize*4, true);
					}
			fire.recycle();
		}
		
		if(bmp_isNotOpened==null)
		{
			// This is also decoded at native pixel size before being scaled to a two-cell square.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			bmp_isNotOpened = BitmapFactory.decodeResource(MainActivity.activity.getResources(),
					R.drawable.icon_new, options);
			bmp_isNotOpened=Bitmap.createScaledBitmap(bmp_isNotOpened, Variables.Game_CellBigSize*2
					, Variables.Game_CellBigSize*2, true);
		}
		
		// Reached only when every step above has finished without throwing.
		Loaded=true;
	}
	static void UnLoad() {
		// Cleared first so the flag reads false while the bitmaps are being released.
		Loaded=false;
			if(Title!=null)
			{Title.recycle();Title=null;}
		
			if(man_big!=null)
			{man_big.recycle();man_big=null;}
			if(txt_big!=null)
			{txt_big.recycle();txt_big=null;}
			if(bmp_Big_Sea!=null)
			{bmp_Big_Sea.recycle();bmp_Big_Sea=null;}
			if(bmp_Big_RedSea!=null)
			{bmp_Big_RedSea.recycle();bmp_Big_RedSea=null;}
			if(bmp_Big_NoSea!=null)
			{bmp_Big_NoSea.recycle();bmp_Big_NoSea=null;}
			// Each bitmap is recycled before its array is set to null; a null array makes the next
			// Load allocate a fresh one and decode every slot again.
			if(shipHBmps_Big!=null){
			{for(int i=0;i<shipHBmps_Big.length;i++)
				for(int j=0;j<shipHBmps_Big[i].length;j++)
					if(shipHBmps_Big[i][j]!=null)
						shipHBmps_Big[i][j].recycle();
					
				shipHBmps_Big=null;
			}	}
			// Vertical ship bitmaps are separate bitmaps made by rotation, so they are recycled on
			// their own.
			if(shipVBmps_Big!=null)
			{
				for(int i=0;i<shipVBmps_Big.length;i++)
					for(int j=0;j<shipVBmps_Big[i].length;j++)
						if(shipVBmps_Big[i][j]!=null)
							shipVBmps_Big[i][j].recycle();
					
				shipVBmps_Big=null;
			}
			
			// A recycled bitmap throws when it is drawn, so nothing may draw these frames after
			// UnLoad until Load has refilled them.
			if(fire_Big!=null)
			{
				for(int i=0;i<fire_Big.length;i++)
				if(fire_Big[i]!=null)
					fire_Big[i].recycle();
				fire_Big=null;
			}
			if(boom_Big!=null)
			{
				for(int i=0;i<boom_Big.length;i++)
				if(boom_Big[i]!=null)
					boom_Big[i].recycle();
				boom_Big=null;
			}
			if(bmp_Small_Sea!=null)
			{bmp_Small_Sea.recycle();bmp_Small_Sea=null;}
			if(bmp_Small_RedSea!=null)
			{bmp_Small_RedSea.recycle();bmp_Small_RedSea=null;}
			if(bmp_Small_NoSea!=null)
			{bmp_Small_NoSea.recycle();bmp_Small_NoSea=null;}
		
			if(shipHBmps_Small!=null){
			{for(int i=0;i<shipHBmps_Small.length;i++)
				for(int j=0;j<shipHBmps_Small[i].length;j++)
					if(shipHBmps_Small[i][j]!=null)
						shipHBmps_Small[i][j].recycle();
					
				shipHBmps_Small=null;
			}	}
			if(shipVBmps_Small!=null)
			{
				for(int i=0;i<shipVBmps_Small.length;i++)
					for(int j=0;j<shipVBmps_Small[i].length;j++)
						if(shipVBmps_Small[i][j]!=null)
							shipVBmps_Small[i][j].recycle();
					
				shipVBmps_Small=null;
			}
			
			if(fire_Small!=null)
			{
				for(int i=0;i<fire_Small.length;i++)
				if(fire_Small[i]!=null)
					fire_Small[i].recycle();
				fire_Small=null;
			}
			if(boom_Small!=null)
			{
				for(int i=0;i<boom_Small.length;i++)
				if(boom_Small[i]!=null)
					boom_Small[i].recycle();
				boom_Small=null;
			}
		
			// All four figure arrays are cleared together because Load allocates them together
			// from manResources.length.
			if(manC!=null)
			{
				for(int i=0;i<manC.length;i++)
					if(manC[i]!=null){manC[i].recycle();}
				manC=null;
			}
			if(txtC!=null)
			{
				for(int i=0;i<txtC.length;i++)
					if(txtC[i]!=null){txtC[i].recycle();}
				txtC=null;
			}
				
			if(manB!=null)
			{
				for(int i=0;i<manB.length;i++)
					if(manB[i]!=null){manB[i].recycle();}
				manB=null;
			}
			if(txtB!=null)
			{
				for(int i=0;i<txtB.length;i++)
					if(txtB[i]!=null){txtB[i].recycle();}
				txtB=null;
			}
			
			// Single bitmaps are recycled and then set to null so that Load's null checks decode
			// them again on the next call.
			if(bmp_isNotOpened!=null)
			{bmp_isNotOpened.recycle();bmp_isNotOpened=null;}
			
			if(text_welcomeToServer!=null)
			{text_welcomeToServer.recycle();text_welcomeToServer=null;}
			
	}
}
