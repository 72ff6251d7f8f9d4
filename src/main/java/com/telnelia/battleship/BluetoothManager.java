package com.telnelia.battleship;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BluetoothManager {

    private static final UUID MY_UUID = UUID.fromString("01011010-afac-11de-8a39-0800200c9a66");

    public BluetoothAdapter mBluetoothAdapter = null;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private PingThread mPingThread;
    public int Users_Found = 0;
    public final List<String> addresses = new ArrayList<String>();
    private BluetoothManager bluetoothManager = this;

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public boolean IsServer;
    public int STATE = STATE_NONE;
    private int NextPing = 0;

    protected ArrayList<Message> notSendMessages = new ArrayList<Message>();
    public QueueInt lastCommands = new QueueInt(15);
    public int myRandom = -1;
    private Object sendThreadLocker = new Object();
    private Activity activity;
    private int LastMessageNumber = 100;
    private boolean IAmReady = false;
    public boolean ComparingNumbers = false;
    public GameView gameView;

    public BluetoothManager(Activity myActivity) {
        activity = myActivity;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void connectionLost() {
        stop();
        if (!Variables.LeftGame) {
            if (Textures.Loaded) {
                Dialogs.DialogMessage(R.string.Disconnected, R.string.ConnectionLost);
                MainActivity.ChangeState(Variables.STATE_MAINMENU);
            }
            Variables.Busy = false;
        }
        MainActivity.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (Textures.Loaded) {
                    Dialogs.HideDialog(Dialogs.Dlg_Disconnect);
                    Dialogs.HideDialog(Dialogs.Dlg_Pause);
                }
            }
        });
        Variables.LeftGame = false;
    }

    public synchronized void start() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        STATE = STATE_LISTEN;
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    private void CheckBuffer(ArrayList<Message> buffer) {
        if (buffer.size() > 0) {
            Message firstMessage = buffer.get(0);
            firstMessage.timer -= 50;
            if (firstMessage.timer <= 0) {
                firstMessage.timer = Config.WaitTimeToSendAgainBT;
                if (firstMessage.sendTimes > 0) {
                    firstMessage.sendTimes--;
                    byte[] sendData = firstMessage.text.getBytes();
                    try {
                        ConnectedThread r;
                        synchronized (this) {
                            if (STATE != STATE_CONNECTED)
                                return;
                            r = mConnectedThread;
                        }
                        r.write(sendData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    connectionLost();
            }
        }

    }


    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        Button newUser = new Button(activity);
                        newUser.setBackgroundResource(R.drawable.ramka);
                        newUser.setText(device.getName());
                        newUser.setTextColor(Color.parseColor("#FF9933"));
                        newUser.setTextSize(25);
                        newUser.setMinWidth(Variables.Game_CellBigSize * 4);
                        LinearLayout.LayoutParams Lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        Lparams.setMargins(Variables.Game_CellBigSize / 4, 0, Variables.Game_CellBigSize / 4, 0);
                        newUser.setLayoutParams(Lparams);
                        final String address = device.getAddress();

                        if (!addresses.contains(address)) {
                            addresses.add(address);

                            newUser.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    mBluetoothAdapter.cancelDiscovery();
                                    if (STATE != BluetoothManager.STATE_CONNECTING) {
                                        Dialogs.ShowDialog(Dialogs.Dlg_Connecting);

                                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                                        connect(device);
                                    }
                                }
                            });
                            MainActivity.Layout_Users.addView(newUser);
                            TextView space = new TextView(activity);
                            MainActivity.Layout_Users.addView(space);
                        }
                    }
                    }
                );
                Users_Found++;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (Users_Found == 0)
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ((TextView) MainActivity.Layout_Search_Users.getChildAt(0)).setText(R.string.ServerNotFound);
                        }
                    });
            }
        }
    };


    public void Register() {
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            activity.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
        }
        try {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            activity.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
        }
    }

    public void Unregister() {
        try {
            activity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }

    }

    public void Destroy() {
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
        stop();
        mBluetoothAdapter = null;
    }

    public void enable() {
        if (!mBluetoothAdapter.isEnabled()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivity(discoverableIntent);
                }
            });
        }
    }

    public void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
            activity.startActivity(discoverableIntent);
        }

    }

    public void FindServers() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
    }

    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        Dialogs.HideDialog(Dialogs.Dlg_Connecting);
        if (IsServer)
            Variables.Game_PlayerTurn = true;
        else Variables.Game_PlayerTurn = false;
        STATE = STATE_CONNECTED;
        IAmReady = false;
        myRandom = new Random().nextInt(Integer.MAX_VALUE);
        String random = String.valueOf(myRandom);
        while (random.length() < 10)
            random = "0" + random;
        SendMessage("AreYouReady_" + random, "000", true);
    }

    public void stop() {
        synchronized (lastCommands) {
            lastCommands.clear();
        }
        synchronized (notSendMessages) {
            notSendMessages.clear();
        }
        // The queue locks are taken before the manager lock, as a write that fails while holding
        // the queue lock comes here through connectionLost.
        synchronized (this) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            if (mAcceptThread != null) {
                mAcceptThread.cancel();
                mAcceptThread = null;
            }
            STATE = STATE_NONE;
        }
    }

    public synchronized void connect(BluetoothDevice device) {
        if (STATE == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        STATE = STATE_CONNECTING;
    }


    public void SendMessage(String message, String AnswerNumber, boolean WaitForAnswer) {
        synchronized (sendThreadLocker) {
            NextPing = 2100;
            String text = message;
            char cmd = 1;
            String lenght = String.valueOf(text.length() + 9);
            while (lenght.length() < 4) {
                lenght = "0" + lenght;
            }

            // Frame: \u0001_length_number_answer_text; "Ok" replies carry number 000
            int number = 0;
            if (!message.equals("Ok")) {
                LastMessageNumber++;
                if (LastMessageNumber > 999)
                    LastMessageNumber = 100;
                number = LastMessageNumber;
                text = cmd + "_" + lenght + "_" + LastMessageNumber + "_" + AnswerNumber + "_" + text;
            } else text = cmd + "_" + lenght + "_" + "000_" + AnswerNumber + "_" + text;
            if (text.length() > Config.BTMessageLength)
                text = text.substring(0, Config.BTMessageLength);
            byte[] out = text.getBytes();
            ConnectedThread r;
            synchronized (this) {
                if (STATE != STATE_CONNECTED)
                    return;
                r = mConnectedThread;
            }
            Message mess = new Message(text, number, Message.ADDRESS_BLUETOOTH);
            if (!message.equals("Ok"))
                synchronized (notSendMessages) {
                    if (notSendMessages.size() == 0) {
                        r.write(out);
                        if (WaitForAnswer)
                            notSendMessages.add(mess);
                    } else {
                        Log.i("BattleShip", notSendMessages.get(0).text);
                        notSendMessages.add(mess);
                    }
                }
            else {
                r.write(out);
            }
        }
    }


    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;


        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("BattleShip", MY_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmServerSocket = tmp;
        }

        public void run() {
            setName("AcceptThread");

            new Thread(new Runnable() {
                public void run() {
                    while (STATE == STATE_LISTEN) {
                        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                            bluetoothManager.stop();
                            MainActivity.ChangeState(Variables.STATE_BLUETOOTH_MENU);
                        }
                        Functions.Sleep(5000);
                    }
                }
            }).start();

            BluetoothSocket socket = null;
            while (STATE != STATE_CONNECTED && mmServerSocket != null) {
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                if (socket != null) {
                    switch (STATE) {
                        case STATE_LISTEN:
                        case STATE_CONNECTING:
                            connected(socket, socket.getRemoteDevice());

                            break;
                        case STATE_NONE:
                        case STATE_CONNECTED:
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

            }
        }

        public void cancel() {
            try {
                if (mmServerSocket != null)
                    mmServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread");
            mBluetoothAdapter.cancelDiscovery();
            try {
                mmSocket.connect();
            } catch (IOException e) {
                bluetoothManager.stop();
                Dialogs.HideDialog(Dialogs.Dlg_Connecting);
                try {
                    mmSocket.close();
                    return;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return;
                }
            }
            synchronized (BluetoothManager.this) {
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class PingThread extends Thread {

        public PingThread() {
        }

        public void run() {
            while (STATE == STATE_CONNECTED) {

                Functions.Sleep(50);
                synchronized (notSendMessages) {
                    CheckBuffer(notSendMessages);
                }
                if (NextPing <= 0) {
                    String text = "I am here!";
                    Variables.Busy = false;
                    SendMessage(text, "000", false);
                    NextPing = Config.PingWaitBT;
                } else
                    NextPing -= 50;
            }

        }


    }

    private void ReadMessage(final String messageF) {

        new Thread(new Runnable() {
            public void run() {

                try {
                    String AnswerNumber = messageF.substring(1, 4);
                    String receivedAnswerNumber = messageF.substring(5, 8);
                    int receivedAnswer = Integer.parseInt(receivedAnswerNumber);


                    if (receivedAnswer != 0)

                        synchronized (notSendMessages) {
                            for (Message mMessage : notSendMessages) {
                                if (mMessage.number == receivedAnswer) {
                                    notSendMessages.remove(mMessage);
                                    while (notSendMessages.size() > 0) {
                                        Message nextMessage = notSendMessages.get(0);
                                        byte[] out = nextMessage.text.getBytes();
                                        mConnectedThread.write(out);
                                        if (nextMessage.number != 0)
                                            break;
                                        else notSendMessages.remove(nextMessage);
                                    }
                                    break;
                                }
                            }
                        }
                    int Answer = Integer.parseInt(AnswerNumber);
                    boolean Contains;
                    if (Answer != 0)
                        SendMessage("Ok", AnswerNumber, false);
                    synchronized (lastCommands) {
                        Contains = lastCommands.contains(Answer);
                        if (!Contains && Answer != 0)
                            lastCommands.Add(Answer);
                    }

                    if (!Contains) {

                        String message = messageF.substring(9);

                        if (message.startsWith("NationChosen")) {
                            Variables.Game_EnemyNation = Integer.parseInt(message.substring(13, 14));
                            if (Variables.Game_EnemyNation >= Textures.manC.length)
                                Variables.Game_EnemyNation = new Random().nextInt(Textures.manC.length);
                            if (Textures.Loaded) {
                                gameView.background.NationRigth = Functions.RotateBitmap(gameView.man[Variables.Game_EnemyNation].bmp_txt_normal, -90);
                                gameView.background.NationRigthX = Variables.ScreenWidth - gameView.background.NationRigth.getWidth();
                                gameView.background.NationRigthY = (Variables.ScreenHeight / 2) - (gameView.background.NationRigth.getHeight() / 2);
                            }
                        }

                        if (message.startsWith("ArrangeComplete") && Variables.STATE == Variables.STATE_GAME) {
                            Variables.OpponentReady = true;
                            Variables.GameEnded = false;
                            SendMessage("ArrangeTooComplete", "000", true);

                            if (Variables.Option_GameSounds)
                                MainActivity.soundManager.playSound(SoundManager.SOUND_BATTLE_START, 0);
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    MainActivity.OpponentWait.setVisibility(View.GONE);
                                }
                            });
                        }

                        if (message.startsWith("ArrangeTooComplete")) {
                            Variables.OpponentReady = true;
                            Variables.GameEnded = false;

                            if (Variables.Option_GameSounds)
                                MainActivity.soundManager.playSound(SoundManager.SOUND_BATTLE_START, 0);
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    MainActivity.OpponentWait.setVisibility(View.GONE);
                                }
                            });
                        }

                        if (message.startsWith("Attack") && Variables.STATE == Variables.STATE_GAME) {
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    MainActivity.OpponentWait.setVisibility(View.GONE);
                                    Variables.OpponentReady = true;
                                }
                            });
                            int X = Integer.parseInt(message.substring(7, 10));
                            int Y = Integer.parseInt(message.substring(11, 14));
                            MainActivity.gameView.DamagePlayerCell(X, Y);
                        }

                        if (message.startsWith("Damage")) {
                            int X = Integer.parseInt(message.substring(7, 10));
                            int Y = Integer.parseInt(message.substring(11, 14));
                            boolean Damaged;
                            if (message.substring(15, 16).matches("T"))
                                Damaged = true;
                            else
                                Damaged = false;
                            MainActivity.gameView.DamageCell(X, Y, Damaged);
                        }

                        if (message.startsWith("ShipInfo") && Variables.STATE == Variables.STATE_GAME) {
                            int shN=0;
                            String tempMessage = message.substring(0, 24);
                            while ( shN<10 &&  tempMessage.startsWith("ShipInfo")) {
                                    int shipX = Integer.parseInt(tempMessage.substring(9, 12));
                                    int shipY = Integer.parseInt(tempMessage.substring(13, 16));
                                    int shipType = Integer.parseInt(tempMessage.substring(17, 18));
                                    boolean Vertical;
                                    if (tempMessage.substring(19, 20).matches("T"))
                                        Vertical = true;
                                    else
                                        Vertical = false;

                                    Ship sunkShip = new Ship(shipX, shipY, shipType, Vertical, true, MainActivity.gameView, Variables.Game_EnemyNation);
                                    sunkShip.Visible = true;
                                    sunkShip.Place(shipX, shipY);
                                    sunkShip.Health = 0;

                                    if (tempMessage.substring(21, 22).matches("T")) {
                                       tempMessage= message.substring(24);

                                            int X = Integer.parseInt(tempMessage.substring(1,4));
                                            int Y = Integer.parseInt(tempMessage.substring(5,8));

                                            MainActivity.gameView.DamageCell(X, Y, true);
                                            if (Vertical) {
                                                for (int i = shipY - 1; i <= shipY + shipType; i++)
                                                    for (int j = shipX - 1; j <= shipX + 1; j++)
                                                        if (i >= 0 && i < Variables.Game_FieldSize && j >= 0 && j < Variables.Game_FieldSize)
                                                            MainActivity.gameView.FieldBig.Cells[j][i].Visible = true;
                                            } else {
                                                for (int i = shipX - 1; i <= shipX + shipType; i++)
                                                    for (int j = shipY - 1; j <= shipY + 1; j++)
                                                        if (i >= 0 && i < Variables.Game_FieldSize && j >= 0 && j < Variables.Game_FieldSize)
                                                            MainActivity.gameView.FieldBig.Cells[i][j].Visible = true;
                                            }

                                            while (MainActivity.gameView.AfterShootTime > 0)
                                                Functions.Sleep(50);
                                            MainActivity.gameView.FieldBig.ships.add(sunkShip);
                                        break;
                                    }
                                    if (tempMessage.substring(23, 24).matches("E")) {
                                        MainActivity.gameView.FieldBig.ships.add(sunkShip);
                                        shN=10;
                                        continue;
                                    }
                            if (tempMessage.substring(23,24).matches("T")) {
                                shN++;
                                tempMessage = message.substring(shN*22, shN*22+24);
                                continue;
                            }
                            shN++;
                            tempMessage = message.substring(shN*22, shN*22+24);
                            MainActivity.gameView.FieldBig.ships.add(sunkShip);
                        }
                    }

                        if (message.startsWith("EndGame") && Variables.STATE == Variables.STATE_GAME) {
                            Variables.Game_EnemyNation_afterGame = Variables.Game_EnemyNation;
                            MainActivity.gameView.TimerTick = false;
                            Variables.GameStarted = false;
                            Variables.GameEnded = true;
                            if (message.substring(8, 9).contains("T") || message.substring(8, 9).contains("t")) {
                                Variables.Game_EnemySurrendered = true;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        MainActivity.txt_Message.setVisibility(View.GONE);
                                    }
                                });

                            } else {
                                int shipX = Integer.parseInt(message.substring(10, 13));
                                int shipY = Integer.parseInt(message.substring(14, 17));
                                int shipType = Integer.parseInt(message.substring(18, 19));
                                boolean Vertical;
                                if (message.substring(20, 21).matches("T"))
                                    Vertical = true;
                                else
                                    Vertical = false;

                                Ship sunkShip = new Ship(shipX, shipY, shipType, Vertical, true, MainActivity.gameView, Variables.Game_EnemyNation);
                                sunkShip.Visible = true;
                                sunkShip.Place(shipX, shipY);
                                sunkShip.Health = 0;

                                int X = Integer.parseInt(message.substring(26, 29));
                                int Y = Integer.parseInt(message.substring(30, 33));
                                MainActivity.gameView.DamageCell(X, Y, true);
                                if (Vertical) {
                                    for (int i = shipY - 1; i <= shipY + shipType; i++)
                                        for (int j = shipX - 1; j <= shipX + 1; j++)
                                            if (i >= 0 && i < Variables.Game_FieldSize && j >= 0 && j < Variables.Game_FieldSize)
                                                MainActivity.gameView.FieldBig.Cells[j][i].Visible = true;
                                } else {
                                    for (int i = shipX - 1; i <= shipX + shipType; i++)
                                        for (int j = shipY - 1; j <= shipY + 1; j++)
                                            if (i >= 0 && i < Variables.Game_FieldSize && j >= 0 && j < Variables.Game_FieldSize)
                                                MainActivity.gameView.FieldBig.Cells[i][j].Visible = true;
                                }

                                while (MainActivity.gameView.AfterShootTime > 0)
                                    Functions.Sleep(50);
                                MainActivity.gameView.FieldBig.ships.add(sunkShip);
                            }
                            Variables.game_Paused = false;
                            MainActivity.gameView.SendAllShipsInfo();
                            Variables.Game_PlayerScore++;
                            while (MainActivity.gameView.WaitTime > 0)
                                Functions.Sleep(50);
                            MainActivity.gameView.WaitTime = 5000;
                            MainActivity.soundManager.playSound(SoundManager.SOUND_KOLOKOL, 0);
                            Variables.Game_PlayerWon = true;


                            if (message.substring(8, 9).contains("T") || message.substring(8, 9).contains("t")) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        MainActivity.txt_Message.setText(R.string.OpponentSurrendered);
                                        MainActivity.txt_Message.setVisibility(View.VISIBLE);
                                    }
                                });
                                Functions.Sleep(2000);
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        MainActivity.txt_Message.setVisibility(View.GONE);
                                    }
                                });
                            }

                            while ((MainActivity.gameView.WaitTime > 0) && Textures.Loaded)
                                Functions.Sleep(50);

                            if (Textures.Loaded && Variables.Game_PlayerNation != -1 && Variables.Game_EnemyNation != -1) {
                                Variables.Game_PlayerTurn = true;
                                MainActivity.ChangeState(Variables.STATE_AFTERGAME);
                                Variables.Game_EnemySurrendered = false;
                            }

                        }

                        if (message.startsWith("Leave")) {
                            Dialogs.HideDialog(Dialogs.Dlg_Disconnect);
                            Dialogs.HideDialog(Dialogs.Dlg_Pause);
                            Variables.LeftGame = true;
                            stop();
                            if (Textures.Loaded && Variables.GameEnded) {
                                while (Variables.GameEnded && Textures.Loaded)
                                    Functions.Sleep(50);
                                Functions.Sleep(1500);
                            }

                            Dialogs.DialogMessage(R.string.Disconnected, R.string.OpponentLeft);
                            MainActivity.ChangeState(Variables.STATE_MAINMENU);
                            Variables.Busy = false;
                        }

                        if (message.startsWith("Pause") && Variables.game_Paused == false) {
                            Variables.game_Paused = true;
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Dialogs.HideDialog(Dialogs.Dlg_Disconnect);
                                    Dialogs.HideDialog(Dialogs.Dlg_Surrender);
                                }
                            });
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Dialogs.ShowDialog(Dialogs.Dlg_Pause);
                                }
                            });

                        }
                        if (message.startsWith("UnPause")) {
                            if (Textures.Loaded) {
                                Variables.game_Paused = false;
                                MainActivity.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Dialogs.HideDialog(Dialogs.Dlg_Pause);
                                        if (!Variables.OpponentReady && Variables.STATE == Variables.STATE_GAME)
                                            MainActivity.OpponentWait.setVisibility(View.VISIBLE);
                                        Dialogs.HideDialog(Dialogs.Dlg_NoUnPause);
                                    }
                                });
                                SendMessage("OkUnPause", "000", true);
                            } else SendMessage("NoUnPause", "000", true);
                        }
                        if (message.startsWith("OkUnPause")) {
                            SendMessage("Ok", "000", false);
                            Variables.game_Paused = false;
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (Textures.Loaded) {
                                        Dialogs.HideDialog(Dialogs.Dlg_Pause);
                                        if (!Variables.OpponentReady && Variables.STATE == Variables.STATE_GAME)
                                            MainActivity.OpponentWait.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                        if (message.startsWith("NoUnPause")) {
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Dialogs.ShowDialog(Dialogs.Dlg_NoUnPause);
                                }
                            });
                        }

                        if (message.startsWith("AreYouReady") && myRandom != -1) {
                            int enemyRandom = Integer.parseInt(message.substring(12, 22));
                            if (myRandom > enemyRandom) {
                                Variables.Game_PlayerTurn = true;
                                SendMessage("IAmReady", "000", true);
                                IAmReady = true;
                            } else if (myRandom < enemyRandom) {
                                Variables.Game_PlayerTurn = false;
                                SendMessage("IAmReady", "000", true);
                                IAmReady = true;
                            } else {
                                myRandom = -1;
                                Dialogs.HideDialog(Dialogs.Dlg_FindGame);
                                SendMessage("Leave", "000", true);
                            }
                        }

                        if (message.startsWith("IAmReady") && IAmReady) {
                            SendMessage("IAmTooReady", "000", true);
                            myRandom = -1;
                            ComparingNumbers = false;
                            MainActivity.ChangeState(Variables.STATE_NATIONCHOISE);
                        }

                        if (message.startsWith("IAmTooReady")) {
                            myRandom = -1;
                            ComparingNumbers = false;
                            MainActivity.ChangeState(Variables.STATE_NATIONCHOISE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                Variables.Busy = false;
            }
        }).start();
    }


    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            mPingThread = new PingThread();
            mPingThread.start();
            byte[] infoByte = new byte[6];
            String start = String.valueOf((char) 1);
            String startInfo, moreInfo;
            DataInputStream in = new DataInputStream(mmInStream);


            while (STATE == STATE_CONNECTED) {
                try {
                    if (mmInStream.available() > infoByte.length) {
                        mmInStream.read(infoByte);
                        startInfo = new String(infoByte, 0, infoByte.length);
                        int startIndex = startInfo.indexOf(start);
                        if (startIndex != -1) {
                            int size;
                            if (startIndex == 0) {
                                size = Integer.parseInt(startInfo.substring(2));
                            } else {
                                byte[] moreByte = new byte[startIndex];
                                in.readFully(moreByte);
                                moreInfo = new String(moreByte, 0, moreByte.length);
                                startInfo = startInfo + moreInfo;
                                size = Integer.parseInt(startInfo.substring(startInfo.indexOf(start) + 2));
                            }
                            byte[] buff = new byte[size];

                            in.readFully(buff);
                            String message = new String(buff, 0, buff.length);
                            ReadMessage(message);
                        }
                    }
                } catch (IOException e) {
                    break;
                }
                Functions.Sleep(100);
            }
        }

        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                STATE = STATE_NONE;
                Unregister();
                connectionLost();
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
