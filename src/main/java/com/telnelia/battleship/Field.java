package com.telnelia.battleship;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class Field {
    public Cell[][] Cells; // Массив с клетками
    public List<Ship> ships; // Список кораблей для этого игрового поля
    GameView gameView; // Ссылка на gameView, чтобы обновлять в нём FieldBig/FieldSmall при смене размера поля

    private boolean Big; // Большое (true) или маленькое (false) поле

    public Field (boolean Big, GameView gameView)
    {
        this.gameView = gameView;
        this.Big = Big;
        Make();
    }

    /**
     * Replaces both the cell grid and the ship list, so any ships already added are dropped. The
     * first index is CellX and the second is CellY.
     */
    public void Make()
    {
        Cells = new Cell[Variables.Game_FieldSize][Variables.Game_FieldSize]; // Создаём 2-мерный массив для клеток игрового поля
        ships = new ArrayList<Ship>(); // Список всех кораблей
        for (int i = 0; i < Variables.Game_FieldSize; i++) { // Идём по всем строкам исходя из размера игрового поля
            for (int j = 0; j < Variables.Game_FieldSize; j++) { // Идём по всем столбцам исходя из размера игрового поля
                Cells[i][j] = new Cell(i, j, Big); // Инициализируем каждую клетку поля
            }
        }
    }

    /**
     * Переключает поле между большим и маленьким размером.
     */

    public void Change() {
        // Swaps the GameView references so this field takes the new role and the other slot is
        // cleared.
        Big = !Big; // Меняем размер поля
        if (Big) // Поле становится большим
        {
            gameView.FieldBig = this;
            gameView.FieldSmall = null;
        } else {
            gameView.FieldSmall = this;
            gameView.FieldBig = null;
        }

        for (int i = 0; i < Variables.Game_FieldSize; i++) { // Идём по клеткам исходя из размера игрового поля
            for (int j = 0; j < Variables.Game_FieldSize; j++) { // Идём по клеткам исходя из размера игрового поля
                // New cells lose their Visible, Red and animation state. Only the big field hides
                // its cells explicitly.
                Cells[i][j] = new Cell(i, j, Big); // Снова по новой инициализируем параметры клетки
                if (Big)
                    Cells[i][j].Visible = false; // На большом поле клетки скрыты
            }
        }

        for (Ship ship : ships) // Перебираем (в цикле)
        {
            ship.Big = !ship.Big; // ... каждый корабль и меняем его размер
            // Each ship is re-placed at its last cells so its pixel position matches the new size.
            ship.Place(ship.LastCellX, ship.LastCellY); // ... и ставим его на прежние клетки.
        }
    }

    /**
     * Draw order matters: the glow goes first, then the cells, with ships on top. The glow starts
     * one cell above and left of the field origin.
     */
    public void draw(Canvas canvas)
    {
        // Подсветка вокруг поля
        if (Big)
            canvas.drawBitmap(Textures.bmp_glow_big, Variables.Game_FieldBigStartX - Variables.Game_CellBigSize, Variables.Game_FieldBigStartY - Variables.Game_CellBigSize, null);
        else
            canvas.drawBitmap(Textures.bmp_glow_small, Variables.Game_FieldSmallStartX - Variables.Game_CellSmallSize, Variables.Game_FieldSmallStartY - Variables.Game_CellSmallSize, null);

        for (int i=0;i<Variables.Game_FieldSize;i++)
        {
            for (int j=0;j<Variables.Game_FieldSize;j++)
            {
                Cells[i][j].draw(canvas);
            }
        }

        for (Ship ship : ships) {
            ship.draw(canvas);
        }
    }
}
