package com.telnelia.battleship;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

class MainActivity$32 implements Runnable {
    public void run() {
        // Если адаптер отсутствует
        if (MainActivity.bluetoothManager.mBluetoothAdapter == null) {
            Toast.makeText(MainActivity.activity, "Bluetooth is not available", Toast.LENGTH_LONG).show(); // Сообщаем, что Bluetooth недоступен
            MainActivity.ChangeState(1);
            return;
        }

        // Если Bluetooth включен
        if (MainActivity.bluetoothManager.mBluetoothAdapter.isEnabled()){
            // View changes are posted to the UI thread, but the search below starts right away. As
            // a result, STATE 7 and IsServer may be set after FindServers has begun.
            MainActivity.activity.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.HideAllViews(); // Прячем все панели

                    MainActivity.Layout_Search_Users.setVisibility(View.VISIBLE); // Показываем панель поиска
                    ((TextView)MainActivity.Layout_Search_Users.getChildAt(0)).setText(R.string.Searching); // Текст "Поиск" в первом дочернем TextView
                    MainActivity.Scroll_Users.setVisibility(View.VISIBLE); // Показываем список найденных
                    MainActivity.Layout_Users.removeAllViews(); // Чистим список найденных

                    MainActivity.bluetoothManager.IsServer = false; // Мы клиент
                    Variables.STATE = 7;
                }
            });
            // The found-user count is reset before each new search.
            MainActivity.bluetoothManager.Users_Found = 0; // обнуляем найденные юзеры.
            MainActivity.bluetoothManager.FindServers(); // и ищем серваки.
            return;
        } 

        // Bluetooth выключен
        MainActivity.bluetoothManager.enable();  // То включаем его   
    }
}
