package com.telnelia.battleship;

class MainActivity$3 implements Runnable {
    private final boolean showExit; // Делать ли паузу перед закрытием

    MainActivity$3(boolean exit) {
        showExit = exit;
    }

    public void run() {
        // The flag is set before the managers are torn down. Each manager is stopped and then its
        // reference is cleared, so a second run skips it.
        Functions.Sleep(50); // Спим


        Variables.Stopping = true; // Флаг остановки

        if (MainActivity.bluetoothManager != null) { // Если Bluetooth-менеджер создан
            MainActivity.bluetoothManager.Destroy(); // Убиваем Bluetooth
            MainActivity.bluetoothManager = null; // Сбрасываем ссылку на менеджер
        }


        if (MainActivity.serverManager != null) // Если менеджер сервера создан
        {
            // The manager is marked as quitting before Stop is called.
            MainActivity.serverManager.Quiting = true; // Помечаем выход
            MainActivity.serverManager.Stop(); // Останавливаем соединение
            MainActivity.serverManager = null; // Сбрасываем ссылку на менеджер
        }

        Variables.STATE = 0; // Сбрасываем состояние

        Textures.UnLoad(); // Выгружаем текстуры

        if (showExit)
            Functions.Sleep(500); // Пауза перед завершением

        if (MainActivity.gameView.backgroundThread != null)
            MainActivity.gameView.backgroundThread.Started = false;

        if (MainActivity.gameView.gameThread != null)
            MainActivity.gameView.gameThread.Started = false;

        // finish is only posted here, so the two texture fields below may be cleared before the
        // activity actually finishes.
        MainActivity.activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.activity.finish();
            }
        });

        Textures.Yellow_Square = null;
        Textures.Yellow_Square_Text = null;
    }
}
