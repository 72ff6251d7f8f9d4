package com.telnelia.battleship;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Small helpers shared by the game classes.
 */
public class Functions {

	static void Sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * A copy turned by angle degrees; a quarter turn swaps width and height.
	 */
	static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * A see-through copy of the same size, for greyed-out crests and ship shadows.
	 */
	static Bitmap adjustTransparency(Bitmap source) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAlpha(100);
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		return result;
	}

	static boolean CellInField(int x, int y) {
		return x >= 0 && y >= 0 && x < Variables.Game_FieldSize && y < Variables.Game_FieldSize;
	}
}
