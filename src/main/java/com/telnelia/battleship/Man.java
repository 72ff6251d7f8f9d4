package com.telnelia.battleship;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Аватарка нации с подписью под ней
 * **/

public class Man {
    public int X; // Позиция по X
    public int Y; // Позиция по Y
    public boolean Grey = false; // Рисовать серую версию аватарки
    /**
     * The width comes from the normal picture only. The height includes the caption below it.
     */
    public int width;
    public int height;
    public Bitmap bmp_man_normal; // Обычная картинка
    public Bitmap bmp_txt_normal;
    /**
     * A non-null value means the nation is locked. The avatar list uses this to show the icon and
     * to offer a purchase.
     */
    public Bitmap isNotOpened; // Значок поверх закрытой нации; null, если нация открыта
    private Bitmap bmp_man_grey; // Серая картинка
    private Bitmap bmp_txt_grey;

    public Man(Bitmap man_normal, Bitmap man_grey, Bitmap txt_normal,Bitmap txt_grey, Bitmap isNotOpened)
    {
        bmp_man_normal = man_normal; // Обычная картинка
        bmp_man_grey = man_grey; // Серая картинка
        bmp_txt_normal = txt_normal; // Обычная подпись
        bmp_txt_grey = txt_grey; // Серая подпись
        width = man_normal.getWidth();  // Записываем (запоминаем) ширину аватарки
        height = man_normal.getHeight() + txt_normal.getHeight(); // и высоту вместе с подписью
        this.isNotOpened = isNotOpened;
    }

    public void updatePos(int x,int y) // Левый верхний угол
    {
        X = x;
        Y = y;
    }

    public void draw(Canvas canvas)
    {
        // Рисуем серую или обычную версию, подпись - под картинкой
        if (Grey)
        {
            canvas.drawBitmap(bmp_man_grey, X, Y, null);
            // The caption offset uses the height of the picture actually drawn, grey or normal.
            canvas.drawBitmap(bmp_txt_grey, X, Y + bmp_man_grey.getHeight(), null);
        }
        else
        {
            canvas.drawBitmap(bmp_man_normal, X, Y, null);
            canvas.drawBitmap(bmp_txt_normal, X, Y + bmp_man_normal.getHeight(), null);
        }

        // The lock icon is drawn last, over the top-left corner of the avatar.
        if (isNotOpened != null)
            canvas.drawBitmap(isNotOpened, X, Y, null);
    }

    /**
     * Both edges are inclusive, so the box is one pixel wider and taller than width and height.
     */
    public boolean isCollition(int aimX, int aimY) // Попадает ли точка в аватарку
    {
        return aimX >= X && aimX <= X + width && aimY >= Y && aimY <= Y + height;
    }
}
