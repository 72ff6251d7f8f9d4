package com.telnelia.battleship;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class MainActivity$23 implements Runnable {
    public void run() {
        LinearLayout layout_nations;

        // Если список с выбором игроков (horizontal scroll view) не существует, 
        if (MainActivity.Scroll_Nations == null) // ...то здесь мы его и создаём...
        {
            // Создаём:---------------------------------
            MainActivity.Scroll_Nations = new HorizontalScrollView(MainActivity.activity);
            // -----------------------------------------

            layout_nations = new LinearLayout(MainActivity.activity);
            layout_nations.setOrientation(LinearLayout.HORIZONTAL);
            MainActivity.Scroll_Nations.addView(layout_nations);

            MainActivity.Scroll_Nations.setHorizontalScrollBarEnabled(false);
            if (Variables.Game_PlayerNation == -1) // если ещё не определились с выбором игрока, то ...
                MainActivity.Scroll_Nations.post(new Runnable() {
                    public void run() {
                        if (MainActivity.Scroll_Nations != null) MainActivity.Scroll_Nations.fullScroll(HorizontalScrollView.FOCUS_RIGHT); // ...сразу переходим к правому краю
                }});


            // Отступы: 3 клетки справа, 3 клетки слева, 1.5 клетки снизу
            RelativeLayout.LayoutParams Rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Textures.manC[0].getHeight());
            Rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            Rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The list is one avatar high, with three-cell side margins and a 1.5-cell bottom
            // margin. With a cell of 40, that is 120 px at each side and 60 px at the bottom.
            Rparams.setMargins(Variables.Game_CellBigSize * 3, 0, Variables.Game_CellBigSize * 3, (int) (Variables.Game_CellBigSize * 1.5));
            MainActivity.Scroll_Nations.setLayoutParams(Rparams);
            MainActivity.rootView.addView(MainActivity.Scroll_Nations); // Добавляем View с полем для картинок игроков на rootView


            // Создаём:---------------------------------
            MainActivity.border_left = new View(MainActivity.activity);
            // -----------------------------------------

            RelativeLayout.LayoutParams Rparams1 = new RelativeLayout.LayoutParams(Variables.Game_CellBigSize, Rparams.height);
            Rparams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            Rparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            Rparams1.setMargins(Variables.Game_CellBigSize * 3, 0, 0, (int) (Variables.Game_CellBigSize * 1.5));
            MainActivity.border_left.setBackgroundResource(R.drawable.border_left);
            MainActivity.border_left.setLayoutParams(Rparams1);
            MainActivity.rootView.addView(MainActivity.border_left);


            // Создаём:---------------------------------
            MainActivity.border_right = new View(MainActivity.activity);
            // -----------------------------------------

            RelativeLayout.LayoutParams Rparams2 = new RelativeLayout.LayoutParams(Variables.Game_CellBigSize, Rparams1.height);
            Rparams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            Rparams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            Rparams2.setMargins(0, 0, Variables.Game_CellBigSize * 3, (int) (Variables.Game_CellBigSize * 1.5));
            MainActivity.border_right.setBackgroundResource(R.drawable.border_right);
            MainActivity.border_right.setLayoutParams(Rparams2);
            MainActivity.rootView.addView(MainActivity.border_right);

        } else {
            layout_nations = (LinearLayout) MainActivity.Scroll_Nations.getChildAt(0);
            layout_nations.removeAllViews(); // Иначе чистим Layout, в который вставляются аватарки наций
        }

        // Если нация выбрана, а её крупная картинка ещё не загружена...
        if (Variables.Game_PlayerNation != -1 && Textures.man_big == null) {
            // Restores the large picture for a nation chosen earlier. The picture is 6 by 6 cells
            // and the caption is 6 by 1.5 cells.
            Textures.man_big = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MainActivity.activity.getResources(), Variables.manResources[Variables.Game_PlayerNation]), Variables.Game_CellBigSize * 6, Variables.Game_CellBigSize * 6, true);
            Textures.txt_big = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MainActivity.activity.getResources(), Variables.txtResources[Variables.Game_PlayerNation]), Variables.Game_CellBigSize * 6, (int) (Variables.Game_CellBigSize * 1.5), true);
        }

        // Добавляем аватарки всех наций
        for (int i = 0; i < Variables.nationOrder.length; i++){
            // A final copy of the index for use inside the click listener.
            final int ii = i;
            final ImageView image_nation = new ImageView(MainActivity.activity);
            image_nation.setBackgroundDrawable(new BitmapDrawable(Textures.manC[Variables.nationOrder[i]])); // Фон - аватарка нации

            if (MainActivity.gameView.man[Variables.nationOrder[i]].isNotOpened != null) // Нация ещё не куплена - поверх рисуем значок
            {
                image_nation.setImageBitmap(Textures.bmp_isNotOpened);
            }

            // The view must be added before its LayoutParams are cast, because until then it has
            // none.
            layout_nations.addView(image_nation); // Добавляем новый ImageView в layout_nations

            // Размеры и отступы по размеру аватарки
            ((LinearLayout.LayoutParams)image_nation.getLayoutParams()).width = Textures.manC[0].getWidth();
            ((LinearLayout.LayoutParams)image_nation.getLayoutParams()).height = Textures.manC[0].getHeight();
            ((LinearLayout.LayoutParams)image_nation.getLayoutParams()).setMargins(i == 0 ? 0 : -Variables.Game_CellBigSize, 0, 0, 0);
            // Right and bottom padding of width minus two cells squeeze the lock icon toward the
            // top-left. For example, a width of 160 with a cell of 40 gives 80 px of padding.
            image_nation.setPadding(0, 0, Textures.manC[0].getWidth() - Variables.Game_CellBigSize * 2, Textures.manC[0].getWidth() - Variables.Game_CellBigSize * 2);
            image_nation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only nation ids 4 to 7 map to a purchase. A locked nation with any other id
                    // does nothing on click.
                    if (MainActivity.gameView.man[Variables.nationOrder[ii]].isNotOpened != null) // Не куплена - предлагаем покупку
                    {
                        switch (Variables.nationOrder[ii]) {
                            case 4:
                                MainActivity.activity.BuyItem("nation_viking");
                                break;
                            case 5:
                                MainActivity.activity.BuyItem("nation_china");
                                break;
                            case 6:
                                MainActivity.activity.BuyItem("nation_pirate");
                                break;
                            case 7:
                                MainActivity.activity.BuyItem("nation_amazon");
                                break;
                        }

                    } else {
                        // The old bitmaps are recycled before being replaced, so only one large
                        // picture and caption are held at a time.
                        if (Textures.man_big != null) {
                            Textures.man_big.recycle(); // Чистим изображения при переключении аватарок
                            Textures.man_big = null;
                        }

                        if (Textures.txt_big != null) {
                            Textures.txt_big.recycle(); // Чистим изображения при переключении аватарок
                            Textures.txt_big = null;
                        }

                        // Загружаем крупную картинку и подпись выбранной нации
                        Textures.man_big = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MainActivity.activity.getResources(), Variables.manResources[Variables.nationOrder[ii]]), Variables.Game_CellBigSize * 6, Variables.Game_CellBigSize * 6, true);
                        Textures.txt_big = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MainActivity.activity.getResources(), Variables.txtResources[Variables.nationOrder[ii]]), Variables.Game_CellBigSize * 6, (int) (Variables.Game_CellBigSize * 1.5), true);

                        // Set only after the bitmaps load. Later builds use this value to decide
                        // whether to reload the picture and whether to scroll.
                        Variables.Game_PlayerNation = Variables.nationOrder[ii]; // Запоминаем выбранную нацию
                        if (Variables.GAMETYPE == 1) // В режиме игры 1 показываем кнопки выбора нации
                            MainActivity.Buttons_Nation.setVisibility(View.VISIBLE);

                        MainActivity.Next.setVisibility(View.VISIBLE); // Показываем кнопку "Далее"
                    }
                }
            });
        }
        if (Variables.Game_PlayerNation == -1) { // Если нация ещё не выбрана...
            // Runs only while no nation is chosen: first a jump to the right edge, then a smooth
            // scroll back to the start after 1000 ms.
            MainActivity.rootView.postDelayed(new Runnable() {
                public void run() {
                    if (MainActivity.Scroll_Nations != null) MainActivity.Scroll_Nations.smoothScrollTo(0, 0); // ...через секунду плавно прокручиваем список в начало
            }}, 1000);
        }
    }
}
