/*
 * Holds one board cell's grid index and pixel origin, and paints it each frame. The constructor
 * turns the grid index into pixels using the big- or small-board origin and cell size. Each draw
 * call paints the sea bitmap and then advances up to three animation frame counters. A counter of
 * -1 means that animation is off.
 */
package com.telnelia.battleship;

import android.graphics.Canvas;

public class Cell 
{
	public int CellX;
	public int CellY;
	public int X;
	public int Y;
	public boolean Engaged;
	public boolean Visible;
	public boolean Red = false;
	private boolean Big = true;
	public int FireAnim = -1;
	public int BoomAnim = -1;
	public int BoomingAnim = -1;
	
	public Cell(int CellX,int CellY,boolean Big)
	{
		this.CellX = CellX;
		this.CellY = CellY;
		this.Big = Big;
		if (Big)
		{
			// Pixel origin is the board origin plus the index times the cell size: column 2 on the
			// big board starts at Game_FieldBigStartX + 2 * Game_CellBigSize.
			this.X = Variables.Game_FieldBigStartX + Variables.Game_CellBigSize * CellX;
			this.Y = Variables.Game_FieldBigStartY + Variables.Game_CellBigSize * CellY;
		}
		else
		{
			this.X = Variables.Game_FieldSmallStartX + Variables.Game_CellSmallSize * CellX;
			this.Y = Variables.Game_FieldSmallStartY + Variables.Game_CellSmallSize * CellY;
		}
	}
		
	public void draw(Canvas canvas)
	{
		if (Big)
		{
			if (Visible)
			{
				if (Red)
					canvas.drawBitmap(Textures.bmp_Big_RedSea, X, Y, null);
				else
					canvas.drawBitmap(Textures.bmp_Big_Sea, X, Y, null);
			}
			else
			{
				// A hidden big cell shows plain sea only when Red is false, so Red takes priority
				// over Visible.
				if (Red)
					canvas.drawBitmap(Textures.bmp_Big_RedSea, X, Y, null);
				else
					canvas.drawBitmap(Textures.bmp_Big_NoSea, X, Y, null);
			}
		}
		else
		{
			if (Visible)
				canvas.drawBitmap(Textures.bmp_Small_Sea, X, Y, null);
			else
				canvas.drawBitmap(Textures.bmp_Small_NoSea, X, Y, null);			
		}
		
		// The fire animation loops through frames 0 to 3 for as long as FireAnim is not -1.
		if (FireAnim != -1)
		{
			if (Big)
				canvas.drawBitmap(Textures.fire_Big[FireAnim], X, Y, null);
			else
				canvas.drawBitmap(Textures.fire_Small[FireAnim], X, Y, null);
			FireAnim++;
			if (FireAnim >= 4)
				FireAnim = 0;
		}
		
		// The explosion plays frames 0 to 5 once and then turns itself off by returning to -1.
		if (BoomAnim != -1)
		{
			if (Big)
				canvas.drawBitmap(Textures.boom_Big[BoomAnim], X, Y, null);
			else
				canvas.drawBitmap(Textures.boom_Small[BoomAnim], X, Y, null);
			BoomAnim++;
			if (BoomAnim >= 6)
				BoomAnim = -1;
		}
		
		// Drawn only while the cell is not Visible, but the counter stays set, so the loop resumes
		// if the cell becomes hidden again.
		if (BoomingAnim != -1 && !Visible )
		{
			canvas.drawBitmap(Textures.fire_Ball[BoomingAnim], X, Y, null);
			BoomingAnim++;
			if (BoomingAnim >= 4)
				BoomingAnim = 0;
		}		
	}
	
	/**
	 * Always measures with Game_CellBigSize, whatever Big is, and counts both edges as inside.
	 */
	public boolean isCollition(int X,int Y)
	{
		return (X >= this.X && Y >= this.Y && X <= this.X + Variables.Game_CellBigSize && Y <= this.Y + Variables.Game_CellBigSize);
	}
}
