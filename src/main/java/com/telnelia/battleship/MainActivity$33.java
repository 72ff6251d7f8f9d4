package com.telnelia.battleship;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.Toast;

class MainActivity$33 implements Runnable {
    public void run() {
        // Если адаптер отсутствует
        if (MainActivity.bluetoothManager.mBluetoothAdapter == null) {
            Toast.makeText(MainActivity.activity, "Bluetooth is not available", Toast.LENGTH_LONG).show(); // Сообщаем, что Bluetooth недоступен
            MainActivity.ChangeState(1);
            return;
        }

        // Если устройство видимо для других
        if (MainActivity.bluetoothManager.mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            // The manager is started and STATE becomes 8 on the UI thread.
            MainActivity.activity.runOnUiThread(new Runnable()
            {
                public void run() {
                    MainActivity.bluetoothManager.start(); // Запускаем Bluetooth-менеджер
                    MainActivity.HideAllViews(); // Прячем все панели
                    MainActivity.Buttons_Waiting.setVisibility(View.VISIBLE); // Показываем панель ожидания
                    Variables.STATE = 8;
                    MainActivity.bluetoothManager.IsServer = true; // Мы сервер
                }
            });
            // Cleared after success so that the next miss asks for visibility again.
            MainActivity.TryedToMakeVisible = false; // Сбрасываем флаг попытки
        } 
        // Устройство не видимо
        else {
            // Уже пытались сделать его видимым
            if (MainActivity.TryedToMakeVisible) {
                MainActivity.TryedToMakeVisible = false;
                MainActivity.ChangeState(6);
            } else {
                MainActivity.TryedToMakeVisible = true; // Запоминаем попытку
                MainActivity.bluetoothManager.ensureDiscoverable(); // Запрашиваем видимость устройства
            }
        }
    }
}
