package com.telnelia.battleship;

class NationListRemover implements Runnable {
    public void run() {
        // Views are removed on the UI thread. Nulling the references makes the next nation list
        // build recreate the scroll view and both borders instead of reusing them.
        MainActivity.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (MainActivity.Scroll_Nations != null) MainActivity.rootView.removeView(MainActivity.Scroll_Nations); // Удаляем список аватарок Scroll_Nations
                if (MainActivity.border_left != null)	MainActivity.rootView.removeView(MainActivity.border_left); // Удаляем левую границу для Scroll_Nations
                if (MainActivity.border_right != null)	MainActivity.rootView.removeView(MainActivity.border_right); // Удаляем правую границу для Scroll_Nations
                MainActivity.Scroll_Nations = null; // Обнуляем список аватарок Scroll_Nations
                MainActivity.border_left = null; // Обнуляем левую границу для Scroll_Nations
                MainActivity.border_right = null; // Обнуляем правую границу для Scroll_Nations
            }
        });
    }
}
