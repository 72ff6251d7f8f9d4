/*
 * Runs a Battleship game in one activity and drives it through a state machine in ChangeState,
 * which frees bitmaps the target state does not use, loads the ones it does, switches the visible
 * panels and checks the connection for the current mode (bot, Bluetooth or server). Views,
 * managers and the activity itself are kept in static fields, so static methods and background
 * threads reach them directly and post view changes through runOnUiThread. onResume starts a
 * loading thread that waits for the drawing surface, restores the saved game with LoadData and
 * re-enters the saved state. onPause pauses network games, releases sound and threads, and
 * persists everything through SaveData. A bound in-app billing service unlocks the nations at
 * indices 4 to 7.
 */
package com.telnelia.battleship;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
	/**
	 * Product ids used both to start a purchase and to match purchase results: viking unlocks man
	 * index 4, china 5, pirate 6 and amazon 7 in onActivityResult and checkAndUnlockBoughItems.
	 */
	final static String viking_buy_name = "nation_viking";
	final static String china_buy_name = "nation_china";
	final static String pirate_buy_name = "nation_pirate";
	final static String amazon_buy_name = "nation_amazon";

	/**
	 * Set to the current instance in onResume, and every static method below works through it, so
	 * none of them may run before the first onResume.
	 */
	static MainActivity activity;
	static SoundManager soundManager;
	static GameView gameView;
	static BluetoothManager bluetoothManager;
	static ServerManager serverManager;
	static RelativeLayout rootView;
	/**
	 * Panels looked up in onCreate and shown or hidden by ChangeState and HideAllViews;
	 * HideAllViews never touches Layout_Messages.
	 */
	static LinearLayout Buttons_Menu, Buttons_Nation, Buttons_Arrange, Buttons_Bluetooth,
			Layout_Search_Users, Layout_Users, Buttons_Waiting, Layout_Messages;
	static ImageButton Replay, Pause, Next, Easy, Medium, Hard;
	static HorizontalScrollView Scroll_Nations, Scroll_Users;
	static ScrollView Scroll_Messages;
	static View border_left, border_right;
	static TextView UsersOnline, Timer, OpponentWait, txt_Message;
	/**
	 * One-shot retry flags. ChangeState sets TryedToEnableBT before asking to enable Bluetooth and
	 * TryedToMakeVisible before asking for discoverability; the next visit to the Bluetooth menu
	 * or the waiting state checks them and gives up instead of asking a second time.
	 */
	static boolean TryedToEnableBT = false, TryedToMakeVisible = false;
	static RelativeLayout Buttons_ServerFreeMain;
	/**
	 * Hidden during the splash state by ChangeState and loaded by the retry loop in onResume.
	 */
	static AdView adMob;
	static SharedPreferences mSettings;

	/**
	 * Null until the billing connection callback fires and again after a disconnect; BuyItem,
	 * checkAndUnlockBoughItems and onDestroy all test it before use.
	 */
	public IInAppBillingService mService;
	private String APP_PREFERENCES = "BattleShip";
	/**
	 * adLoaded ends the ad retry loop. krestPressed stops ExitButton from running twice and turns
	 * SaveData into a no-op, so the sound settings ExitButton writes are not overwritten by later
	 * saves. Both are reset in onResume.
	 */
	private boolean adLoaded = false, krestPressed = false;

	/**
	 * Keeps mService in step with the billing service binding.
	 */
	ServiceConnection mServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Views are looked up once per created activity and stored in the static fields, replacing
		// any references kept from an earlier instance.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		rootView = (RelativeLayout) findViewById(R.id.rootView);
		gameView = (GameView) findViewById(R.id.graphics);
		mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		adMob = (AdView) findViewById(R.id.adView);

		Buttons_Menu = (LinearLayout) findViewById(R.id.Buttons_Menu);
		Buttons_Nation = (LinearLayout) findViewById(R.id.Buttons_Nation);
		Buttons_Arrange = (LinearLayout) findViewById(R.id.Buttons_Arrange);
		Replay = (ImageButton) findViewById(R.id.Replay);
		Pause = (ImageButton) findViewById(R.id.Pause);
		Buttons_Bluetooth = (LinearLayout) findViewById(R.id.Buttons_Bluetooth);
		Buttons_ServerFreeMain = (RelativeLayout) findViewById(R.id.Buttons_ServerMain);
		Layout_Search_Users = (LinearLayout) findViewById(R.id.Layout_search_users);
		Scroll_Messages = (ScrollView) findViewById(R.id.Scroll_Messages);
		Scroll_Users = (HorizontalScrollView) findViewById(R.id.Scroll_Users);
		Layout_Users = (LinearLayout) findViewById(R.id.Layout_users);
		Buttons_Waiting = (LinearLayout) findViewById(R.id.Buttons_Waiting);
		Layout_Messages = (LinearLayout) findViewById(R.id.Layout_Messages);
		OpponentWait = (TextView) findViewById(R.id.OpponentWait);
		txt_Message = (TextView) findViewById(R.id.Message);
		UsersOnline = (TextView) findViewById(R.id.UsersOnline);
		Timer = (TextView) findViewById(R.id.Timer);
		Next = (ImageButton) findViewById(R.id.Next);
		Easy = (ImageButton) findViewById(R.id.Easy);
		Medium = (ImageButton) findViewById(R.id.Medium);
		Hard = (ImageButton) findViewById(R.id.Hard);

		// setPackage makes the intent explicit, which bindService requires on current Android;
		// BIND_AUTO_CREATE starts the service if needed, and the binder arrives later in
		// mServiceConn.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Shuts the game down in two threads: the first tears down managers and textures and finally
	 * sets Stopping_Can, while the second polls that flag every 50 ms. With ShowExit true it adds
	 * a 500 ms pause and then only sets Stopping_Final, leaving the process alive; with false it
	 * ends the process with System.exit(0).
	 */
	static void Stop(final boolean ShowExit)
	{
		HideAllViews();

		// The exit control is hidden at once so it cannot be pressed while teardown runs.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.findViewById(R.id.Exit).setVisibility(View.GONE);
			}
		});

		new Thread(new Runnable()
		{
			public void run()
			{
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

				Variables.STATE = Variables.STATE_STOPPED; // Сбрасываем состояние

				// Textures are unloaded before the two drawing threads are flagged off below.
				Textures.UnLoad(); // Выгружаем текстуры

				if (ShowExit)
					Functions.Sleep(500); // Пауза перед завершением

				// Both threads are only flagged by clearing Started; nothing here waits for them
				// to end.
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

				Variables.Stopping_Can = true;
			}
		}).start();

		// Nothing after the teardown may run until Stopping_Can is set, which the first thread
		// does as its last step.
		new Thread(new Runnable()
		{
			public void run()
			{
				while (!Variables.Stopping_Can)
				{
					Functions.Sleep(50);
				}

				if (ShowExit)
					Variables.Stopping_Final = true;
				else
					System.exit(0);
			}
		}).start();
	}

	/**
	 * A bot game starts with the player to move and a fresh nation choice.
	 */
	public void AndroidGameButton(View v)
	{
		Buttons_Menu.setVisibility(View.GONE);
		Variables.GameEnded = false;
		Variables.Game_PlayerTurn = true;
		Variables.ChangeGameType(Variables.GAMETYPE_ANDROID);

		ChangeState(Variables.STATE_NATIONCHOISE);
	}

	/**
	 * Clearing the enemy nation to -1 means the opponent's nation is unknown until the peer
	 * reports it; ChangeState then checks the Bluetooth adapter.
	 */
	public void BluetoothGameButton(View v)
	{
		Variables.GameEnded = false;
		Variables.Game_EnemyNation = -1;

		ChangeState(Variables.STATE_BLUETOOTH_MENU);
	}

	/**
	 * Runs on a new thread so that ChangeState(STATE_SERVER_MENU), which may call
	 * serverManager.connect, does not run on the UI thread.
	 */
	public void ServerGameButton(View v)
	{
		Variables.GameEnded = false;

		new Thread(new Runnable()
		{
			public void run()
			{
				Variables.Game_EnemyNation = -1;
				Variables.GAMETYPE = Variables.GAMETYPE_SERVER;

				ChangeState(Variables.STATE_SERVER_MENU);
			}
		}).start();
	}

	/**
	 * Hosts a Bluetooth game: entering STATE_WAITING makes the device discoverable and starts the
	 * manager as server.
	 */
	public void ServerButton(View v)
	{
		Variables.GameEnded = false;
		Variables.ChangeGameType(Variables.GAMETYPE_BLUETOOTH);

		ChangeState(Variables.STATE_WAITING);
		Variables.game_Paused = false;
	}

	/**
	 * Joins a Bluetooth game: entering STATE_USERS clears the found list and searches for hosts.
	 */
	public void ClientButton(View v)
	{
		Variables.GameEnded = false;
		Variables.ChangeGameType(Variables.GAMETYPE_BLUETOOTH);

		ChangeState(Variables.STATE_USERS);
		Variables.game_Paused = false;
	}

	/**
	 * Moves from nation choice to ship arrangement. In bot and Bluetooth games it does nothing
	 * until a nation is chosen; network modes also tell the opponent the choice.
	 */
	public void NextButton(View v)
	{
		switch (Variables.GAMETYPE)
		{
			case Variables.GAMETYPE_ANDROID:
				if (Variables.Game_PlayerNation != -1)
				{
					gameView.MakeField(Variables.STATE_ARRANGE);
					ChangeState(Variables.STATE_ARRANGE);
				}

				break;

			case Variables.GAMETYPE_BLUETOOTH:
				if (Variables.Game_PlayerNation != -1)
				{
					gameView.MakeField(Variables.STATE_ARRANGE);
					ChangeState(Variables.STATE_ARRANGE);

					// With nation 3 chosen the message is "NationChosen_3". It is sent on a new
					// thread because SendMessage can be asked to wait for an answer.
					final String Message_NationChosen = "NationChosen_" + Variables.Game_PlayerNation;

					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							SendMessage(Message_NationChosen, Message.ADDRESS_BLUETOOTH, false);
						}
					}).start();

				}

				break;

			// The server branch has no nation check and sends with WaitForAnswer true to the enemy
			// address.
			case Variables.GAMETYPE_SERVER:
				gameView.MakeField(Variables.STATE_ARRANGE);
				ChangeState(Variables.STATE_ARRANGE);

				final String Message_NationChosen = "NationChosen_" + Variables.Game_PlayerNation;

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						SendMessage(Message_NationChosen, serverManager.ADDRESS_ENEMY, true);
					}
				}).start();
				break;
		}
	}

	/**
	 * Restarts a bot game: ignored once the game has ended or while a transition holds Busy.
	 */
	public void ReplayButton(View v)
	{
		if (Variables.GameEnded || Variables.Busy)
			return;

		ChangeState(Variables.STATE_ARRANGE);

		// The winner of the last game moves first in the next one.
		Variables.Game_PlayerTurn = Variables.Game_PlayerWonLastGame;

		// Every ship on the big field is healed: Health is set back to Type, so a ship of type 3
		// gets 3 health again.
		gameView.FieldSmall.Change();
		for (Ship s : gameView.FieldBig.ships)
			s.Health = s.Type;
	}

	/**
	 * Starts the search for the selected server mode; SERVERGAMETYPE_SELECTED_NONE matches no case
	 * and does nothing.
	 */
	public void PlayButton(View v)
	{
		switch (Variables.servergametype_selected)
		{
			case Variables.SERVERGAMETYPE_SELECTED_DUEL:
				FindGameButton1();

				break;

			case Variables.SERVERGAMETYPE_SELECTED_TOURNIR:
				FindGameButton2();

				break;
		}
	}

	/**
	 * Pauses a network game; a second press while paused is ignored. Busy brackets the work so
	 * that other handlers that check it wait.
	 */
	public void PauseButton(View v)
	{
		if (Variables.game_Paused)
			return;

		Variables.Busy = true;

		Variables.game_Paused = true;
		gameView.TimerTick = false;

		// The server address is passed even in Bluetooth games, where SendMessage ignores the
		// address and uses the Bluetooth manager.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SendMessage("Pause", serverManager.ADDRESS_ENEMY, true);
			}
		}).start();

		Dialogs.ShowDialog(Dialogs.Dlg_Pause);

		Variables.Busy = false;
	}

	public void SoundButton(View v)
	{
		Dialogs.ShowDialog(Dialogs.Dlg_SoundSettings);
	}

	/**
	 * Opens the store page through the market scheme and falls back to the web page when no app
	 * can handle that scheme.
	 */
	public void RateButton(View v)
	{
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		try
		{
			startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ getPackageName())));
		}
	}

	/**
	 * Difficulty 1, 2 or 3 is stored for the bot, and the three buttons are redrawn so only the
	 * chosen one shows its "on" image; onResume restores the same highlight from the saved value.
	 */
	public void EasyButton(View v)
	{
		Variables.Game_BotDifficulty = 1;
		Easy.setBackgroundResource(R.drawable.btn_easy_on);
		Medium.setBackgroundResource(R.drawable.btn_medium_off);
		Hard.setBackgroundResource(R.drawable.btn_hard_off);
	}

	public void MediumButton(View v)
	{
		Variables.Game_BotDifficulty = 2;
		Easy.setBackgroundResource(R.drawable.btn_easy_off);
		Medium.setBackgroundResource(R.drawable.btn_medium_on);
		Hard.setBackgroundResource(R.drawable.btn_hard_off);
	}

	public void HardButton(View v)
	{
		Variables.Game_BotDifficulty = 3;
		Easy.setBackgroundResource(R.drawable.btn_easy_off);
		Medium.setBackgroundResource(R.drawable.btn_medium_off);
		Hard.setBackgroundResource(R.drawable.btn_hard_on);
	}

	/**
	 * Does nothing while any of ship1 to ship4 is still visible. Otherwise it switches to the game
	 * state and, by mode, either starts the bot or tells the peer that arrangement is done.
	 */
	public void PlayGameButton(View v)
	{
		if (gameView.ship1.Visible || gameView.ship2.Visible || gameView.ship3.Visible
				|| gameView.ship4.Visible)
			return;

		// FieldBig.Change() runs on the arranged field, and FieldBig is then replaced by a new
		// Field(true, ...).
		gameView.FieldBig.Change();
		gameView.FieldBig = new Field(true, gameView);

		ChangeState(Variables.STATE_GAME);

		switch (Variables.GAMETYPE)
		{
			case Variables.GAMETYPE_ANDROID:
				if (Variables.Option_GameSounds)
					soundManager.playSound(SoundManager.SOUND_BATTLE_START, 0);

				// When the bot moves first, it waits 2000 ms and plays only if the game state is
				// still current, so leaving the game during the delay cancels the move.
				if (!Variables.Game_PlayerTurn)
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Thread.sleep(2000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							if (Variables.STATE == Variables.STATE_GAME)
								gameView.bot.Turn();
						}
					}).start();
				}

				break;

			case Variables.GAMETYPE_BLUETOOTH:
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						SendMessage("ArrangeComplete", Message.ADDRESS_BLUETOOTH, false);
					}
				}).start();

				break;

			case Variables.GAMETYPE_SERVER:
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						SendMessage("ArrangeComplete", serverManager.ADDRESS_ENEMY, true);
					}
				}).start();

				break;
		}
	}

	public void AutoButton(View v)
	{
		gameView.AutoPlaceShips(false);
	}

	public void ResetButton(View v)
	{
		gameView.ResetShips();
	}

	/**
	 * Stops the Bluetooth manager and any running discovery, then goes back to the Bluetooth menu;
	 * onPause uses it to leave the search and waiting screens.
	 */
	public void CancelButton(View v)
	{
		bluetoothManager.stop();
		bluetoothManager.mBluetoothAdapter.cancelDiscovery();

		ChangeState(Variables.STATE_BLUETOOTH_MENU);
	}

	/**
	 * Leaves the game. It writes only the three sound-enable flags after clearing the preferences,
	 * and krestPressed then blocks SaveData, so the next launch finds no STATE and LoadData starts
	 * from STATE_STOPPED.
	 */
	public void ExitButton(View v)
	{
		if (krestPressed)
			return;

		Variables.Stopping = true;
		krestPressed = true;

		// commit writes synchronously, so the preferences are on disk before Stop(false) ends the
		// process.
		SharedPreferences.Editor editor = mSettings.edit();

		editor.clear();
		editor.putBoolean("EnabledBackSound", Variables.Option_EnabledBackSounds);
		editor.putBoolean("EnabledGameSound", Variables.Option_EnabledGameSounds);
		editor.putBoolean("EnabledEnemySound", Variables.Option_EnabledEnemySounds);
		editor.commit();

		// A connected peer is told about the exit first: "Leave" over Bluetooth or "Disconnect" to
		// the TCP server. These sends run on their own threads and are not awaited.
		if (Variables.GAMETYPE == Variables.GAMETYPE_BLUETOOTH && bluetoothManager != null
				&& bluetoothManager.STATE == BluetoothManager.STATE_CONNECTED)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					SendMessage("Leave", Message.ADDRESS_BLUETOOTH, false);
				}
			}).start();
		}
		else
			if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER && serverManager != null
					&& serverManager.isConnected())
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						SendMessage("Disconnect", Message.ADDRESS_TCP_SERVER, false);
					}
				}).start();
			}

		// Stop(false) calls System.exit(0) once teardown is finished.
		Stop(false);
	}

	/**
	 * Switches the server mode to searching on the UI thread and shows the search dialog titled
	 * "looking for opponent"; FindGameButton2 does the same for the second search type.
	 */
	static void FindGameButton1()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				serverManager.ChangeServerGametype(Variables.SERVERGAMETYPE_SEARCHING1, false);
				Dialogs.Dlg_FindGame.setTitle(R.string.LookingForOpponent);
				Dialogs.ShowDialog(Dialogs.Dlg_FindGame);
			}
		});
	}

	static void FindGameButton2()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				serverManager.ChangeServerGametype(Variables.SERVERGAMETYPE_SEARCHING2, false);
				Dialogs.Dlg_FindGame.setTitle(R.string.LookingForOpponent);
				Dialogs.ShowDialog(Dialogs.Dlg_FindGame);
			}
		});
	}

	/**
	 * Central state transition, callable from any thread. It returns at once while textures are
	 * not loaded, holds Busy, frees or loads bitmaps for NEWSTATE, runs the branch for that state,
	 * then saves and sets up sound. Branches often redirect by calling ChangeState again, so a
	 * nested call saves and clears Busy before the outer call finishes. The STOPPED branch sleeps
	 * about three seconds in its caller's thread.
	 */
	static void ChangeState(final int NEWSTATE)
	{
		if (!Textures.Loaded)
			return;

		// Busy is raised for the whole transition; ReplayButton and onBackPressed check it.
		Variables.Busy = true;

		// The win or lose caption is kept only while in the after-game state.
		if (NEWSTATE != Variables.STATE_AFTERGAME && Textures.AftergameText != null)
		{
			Textures.AftergameText.recycle();
			Textures.AftergameText = null;
		}

		// The five splash frames and their caption are freed on every state except STOPPED, and
		// the frame index is parked at the last frame.
		if (NEWSTATE != Variables.STATE_STOPPED)
		{
			if (Textures.Yellow_Square != null)
			{
				for (int i = 0; i < Textures.Yellow_Square.length; i++)
				{
					if (Textures.Yellow_Square[i] != null)
					{
						Textures.Yellow_Square[i].recycle();
						Textures.Yellow_Square[i] = null;
					}
				}
			}

			Textures.Yellow_Square = null;

			if (Textures.Yellow_Square_Text != null)
			{
				Textures.Yellow_Square_Text.recycle();
				Textures.Yellow_Square_Text = null;
			}

			gameView.background.YellowSquareNumber = 4;
		}

		// Leaving nation choice drops the large picture and removes the picker views on the UI
		// thread; the null fields tell the next nation choice to rebuild them.
		if (NEWSTATE != Variables.STATE_NATIONCHOISE)
		{
			Textures.man_big = null;
			Textures.txt_big = null;

			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (Scroll_Nations != null)
						rootView.removeView(Scroll_Nations);

					if (border_left != null)
						rootView.removeView(border_left);
					if (border_right != null)
						rootView.removeView(border_right);

					Scroll_Nations = null;
					border_left = null;
					border_right = null;
				}
			});
		}

		// The ship dialog is hidden outside arrangement.
		if (NEWSTATE != Variables.STATE_ARRANGE)
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (Dialogs.Dlg_Ship != null)
						Dialogs.Dlg_Ship.hide();
				}
			});

		// The title is scaled to keep its aspect ratio with a height of screen height minus five
		// cells. For a screen height of 720 and a cell of 40 the height is 520, and a 400 by 200
		// source becomes 1040 by 520; multiplying before dividing keeps the integer width exact.
		if (NEWSTATE == Variables.STATE_MAINMENU)
		{
			if (Textures.Title == null)
			{
				Textures.Title = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.title_battleship);
				Textures.Title = Bitmap.createScaledBitmap(Textures.Title, (Textures.Title
						.getWidth() * (Variables.ScreenHeight
						- Variables.Game_CellBigSize * 5))
						/ Textures.Title.getHeight(),
						Variables.ScreenHeight - Variables.Game_CellBigSize * 5,
						true);
			}
		}
		else
			if (Textures.Title != null)
			{
				Textures.Title.recycle();
				Textures.Title = null;
			}

		// The Bluetooth menu, waiting and user-list states share these icons: each picture is 3 by
		// 4 cells and each label 3 by 1 cell, so a cell of 40 gives 120 by 160 and 120 by 40. Each
		// is loaded only if missing.
		if (NEWSTATE == Variables.STATE_BLUETOOTH_MENU || NEWSTATE == Variables.STATE_WAITING || NEWSTATE == Variables.STATE_USERS)
		{
			if (Textures.bmp_BTserver == null)
			{
				Textures.bmp_BTserver = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.radio_out);
				Textures.bmp_BTserver = Bitmap.createScaledBitmap(Textures.bmp_BTserver,
						Variables.Game_CellBigSize * 3, Variables.Game_CellBigSize * 4, true);
			}

			if (Textures.bmp_BTserver_text == null)
			{
				Textures.bmp_BTserver_text = BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.btn_server);
				Textures.bmp_BTserver_text = Bitmap.createScaledBitmap(
						Textures.bmp_BTserver_text, Variables.Game_CellBigSize * 3,
						Variables.Game_CellBigSize * 1, true);
			}

			if (Textures.bmp_BTclient == null)
			{
				Textures.bmp_BTclient = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.radio_in);
				Textures.bmp_BTclient = Bitmap.createScaledBitmap(Textures.bmp_BTclient,
						Variables.Game_CellBigSize * 3, Variables.Game_CellBigSize * 4, true);
			}

			if (Textures.bmp_BTclient_text == null)
			{
				Textures.bmp_BTclient_text = BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.btn_client);
				Textures.bmp_BTclient_text = Bitmap.createScaledBitmap(
						Textures.bmp_BTclient_text, Variables.Game_CellBigSize * 3,
						Variables.Game_CellBigSize * 1, true);
			}

			if (Textures.bmp_bluetooth == null)
			{
				Textures.bmp_bluetooth = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.bluetooth);
				Textures.bmp_bluetooth = Bitmap.createScaledBitmap(Textures.bmp_bluetooth,
						Variables.Game_CellBigSize * 3, Variables.Game_CellBigSize * 4, true);
			}
		}
		else
		{
			if (Textures.bmp_BTserver != null)
			{
				Textures.bmp_BTserver.recycle();
				Textures.bmp_BTserver = null;
			}

			// The grey variants are only freed here; this method never loads them.
			if (Textures.bmp_BTserver_gray != null)
			{
				Textures.bmp_BTserver_gray.recycle();
				Textures.bmp_BTserver_gray = null;
			}

			if (Textures.bmp_BTserver_text != null)
			{
				Textures.bmp_BTserver_text.recycle();
				Textures.bmp_BTserver_text = null;
			}

			if (Textures.bmp_BTserver_text_gray != null)
			{
				Textures.bmp_BTserver_text_gray.recycle();
				Textures.bmp_BTserver_text_gray = null;
			}

			if (Textures.bmp_BTclient != null)
			{
				Textures.bmp_BTclient.recycle();
				Textures.bmp_BTclient = null;
			}

			if (Textures.bmp_BTclient_gray != null)
			{
				Textures.bmp_BTclient_gray.recycle();
				Textures.bmp_BTclient_gray = null;
			}

			if (Textures.bmp_BTclient_text != null)
			{
				Textures.bmp_BTclient_text.recycle();
				Textures.bmp_BTclient_text = null;
			}

			if (Textures.bmp_BTclient_text_gray != null)
			{
				Textures.bmp_BTclient_text_gray.recycle();
				Textures.bmp_BTclient_text_gray = null;
			}

			if (Textures.bmp_bluetooth != null)
			{
				Textures.bmp_bluetooth.recycle();
				Textures.bmp_bluetooth = null;
			}
		}

		// The welcome text is scaled by one factor so its width fits the space left of the big
		// field minus 3.5 cells.
		if (NEWSTATE == Variables.STATE_SERVER_MENU)
		{
			if (Textures.text_welcomeToServer == null)
			{
				Textures.text_welcomeToServer = BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.txt_server);

				// With FieldBigStartX 400 and a cell of 40 the target width is 260; a 520 px wide
				// image gives a factor of 0.5, which halves both sides.
				float EmpiresRate = Variables.Game_FieldBigStartX
						- (Variables.Game_CellBigSize * 3.5f);
				EmpiresRate = EmpiresRate / Textures.text_welcomeToServer.getWidth();

				Textures.text_welcomeToServer = Bitmap.createScaledBitmap(
						Textures.text_welcomeToServer,
						(int) (Textures.text_welcomeToServer.getWidth() * EmpiresRate),
						(int) (Textures.text_welcomeToServer.getHeight() * EmpiresRate), true);
			}
		}
		else
			if (Textures.text_welcomeToServer != null)
			{
				Textures.text_welcomeToServer.recycle();
				Textures.text_welcomeToServer = null;
			}

		// Any other state drops the bot; the game branch builds a new one.
		if (NEWSTATE != Variables.STATE_GAME)
		{
			gameView.bot = null;
		}

		// Splash setup: five frames, with index 4 taken by the default case, each scaled to half
		// the screen height with its aspect kept.
		if (NEWSTATE == Variables.STATE_STOPPED)
		{
			if (Textures.Yellow_Square == null)
			{
				Textures.Yellow_Square = new Bitmap[5];
			}
			for (int i = 0; i < Textures.Yellow_Square.length; i++)
			{
				int resId = 0;
				switch (i)
				{
					case 0:
						resId = R.drawable.yellow_square_0;
						break;

					case 1:
						resId = R.drawable.yellow_square_1;
						break;

					case 2:
						resId = R.drawable.yellow_square_2;
						break;

					case 3:
						resId = R.drawable.yellow_square_3;
						break;

					default:
						resId = R.drawable.yellow_square_4;

				}
				Bitmap tempBitmap = BitmapFactory.decodeResource(activity.getResources(),
						resId);
				// For a screen height of 720 each frame is 360 high, so a 200 by 100 source
				// becomes 720 by 360.
				Textures.Yellow_Square[i] = Bitmap.createScaledBitmap(
						tempBitmap, tempBitmap.getWidth() * (Variables.ScreenHeight / 2) / tempBitmap
								.getHeight(), Variables.ScreenHeight / 2, true);
			}

			if (Textures.Yellow_Square_Text == null)
			{
				Textures.Yellow_Square_Text = BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.txt_yellow_square);

				// The caption matches the width of the last frame and is one twelfth of the screen
				// high, 60 px on a 720 px screen.
				Textures.Yellow_Square_Text = Bitmap.createScaledBitmap(
						Textures.Yellow_Square_Text,
						Textures.Yellow_Square[4].getWidth(), Variables.ScreenHeight / 12,
						true);
			}
		}

		switch (NEWSTATE)
		{
			// Splash animation: frames 0 to 4 at 250 ms each, a 2000 ms hold on the last, then the
			// title sound and the main menu, about 3000 ms in all.
			case Variables.STATE_STOPPED:
				gameView.GamePlayed = false;
				for (int i = 0; i < gameView.man.length; i++)
					gameView.man[i].Grey = false;

				gameView.background.YellowSquareNumber = 0;

				Functions.Sleep(250);

				gameView.background.YellowSquareNumber = 1;

				Functions.Sleep(250);

				gameView.background.YellowSquareNumber = 2;

				Functions.Sleep(250);

				gameView.background.YellowSquareNumber = 3;

				Functions.Sleep(250);

				gameView.background.YellowSquareNumber = 4;

				Functions.Sleep(2000);

				soundManager.playSound(SoundManager.SOUND_TITLE, 0);
				ChangeState(Variables.STATE_MAINMENU);

				break;

			// Returning to the main menu clears the server mode, the timer and the opponent-left
			// flag.
			case Variables.STATE_MAINMENU:
				Variables.SERVERGAMETYPE = Variables.SERVERGAMETYPE_INMENU;
				gameView.Timer = 0;
				gameView.TimerTick = false;
				Variables.LeftGame = false;

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						activity.findViewById(R.id.Timer).setVisibility(View.GONE);
						Dialogs.HideDialog(Dialogs.Dlg_ConnectingToServer);
					}
				});

				// While a Bluetooth enable attempt is pending, the main menu redirects to the
				// Bluetooth menu. That state either proceeds or clears the flag and comes back
				// here, so the redirect happens at most once.
				if (TryedToEnableBT)
					ChangeState(Variables.STATE_BLUETOOTH_MENU);
				else
				{
					Variables.game_Paused = false;
					Variables.Game_PlayerScore = 0;
					Variables.Game_EnemyScore = 0;
					Variables.Game_PlayerNation = -1;

					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							activity.findViewById(R.id.Timer).setVisibility(View.GONE);
							HideAllViews();
							Buttons_Menu.setVisibility(View.VISIBLE);
							// STATE changes only when the UI thread runs this, so code that reads
							// STATE right after ChangeState may still see the old value.
							Variables.STATE = Variables.STATE_MAINMENU;
						}
					});

					Variables.Game_PlayerNation = -1;
					Variables.Game_EnemyNation = -1;
				}
				break;

			// Nation choice: the chosen nation is drawn in colour and the others grey, with no
			// nation chosen all are in colour. The picker is rebuilt unless the game has ended,
			// and the connection is checked afterwards.
			case Variables.STATE_NATIONCHOISE:
				Log.d("BattleShip", "Gametype : " + Variables.GAMETYPE);

				HideAllViews();

				switch (Variables.GAMETYPE)
				{
					case Variables.GAMETYPE_ANDROID:
						// Only the bot mode shows Buttons_Nation; Next appears once a nation
						// exists.
						if (Variables.Game_PlayerNation != -1)
						{
							for (int i = 0; i < gameView.man.length; i++)
							{
								if (Variables.Game_PlayerNation == i)
								{
									gameView.man[i].Grey = false;
								}
								else
									gameView.man[i].Grey = true;
							}

							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (Variables.GAMETYPE == Variables.GAMETYPE_ANDROID)
										Buttons_Nation.setVisibility(View.VISIBLE);
									Next.setVisibility(View.VISIBLE);
								}
							});
						}
						else
							for (int i = 0; i < gameView.man.length; i++)
								gameView.man[i].Grey = false;
						break;

					case Variables.GAMETYPE_BLUETOOTH:
					case Variables.GAMETYPE_SERVER:
						// Network games start each nation choice with the opponent not ready.
						Variables.OpponentReady = false;
						Variables.GameEnded = false;

						// The server arrangement timer starts at Config.MaxTimeToArrange only when
						// it has run out, so a resumed countdown continues.
						if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					TextView timer = ((TextView) activity.findViewById(R.id.Timer));
					timer.setVisibility(View.VISIBLE);
					
					if (gameView.Timer == 0)
					{
						gameView.Timer = Config.MaxTimeToArrange;
						gameView.TimerTick = true;
					}

					// Timer is shown in whole seconds, so 45000 displays as 45.
					int time = gameView.Timer / 1000;

					timer.setText(String.valueOf(time));
				}
			});

						if (Variables.Game_PlayerNation != -1)
						{
							for (int i = 0; i < gameView.man.length; i++)
							{
								if (Variables.Game_PlayerNation == i)
								{
									gameView.man[i].Grey = false;
								}
								else
									gameView.man[i].Grey = true;
							}

							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Next.setVisibility(View.VISIBLE);
								}
							});
						}
						else
							for (int i = 0; i < gameView.man.length; i++)
								gameView.man[i].Grey = false;

						// A paused game reopens its pause dialog after every transition into this
						// state.
						if (Variables.game_Paused)
						{
							Dialogs.ShowDialog(Dialogs.Dlg_Pause);
						}
						break;
				}

				// Set directly rather than posted, so STATE is already current when the picker
				// code below runs.
				Variables.STATE = Variables.STATE_NATIONCHOISE;

				// The picker is skipped when the game has ended, since the state is about to
				// redirect to the after-game screen.
				if (!Variables.GameEnded)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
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
								// On a rebuild the LinearLayout added as the list's only child is
								// reused and emptied.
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
											if (Variables.GAMETYPE == Variables.GAMETYPE_ANDROID) // В режиме игры 1 показываем кнопки выбора нации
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
					});
				}

				// After the picker: a finished game goes to the after-game screen; a Bluetooth
				// game with the adapter off or the link down reports the loss and returns to the
				// main menu; a server game with no network calls connectionLost, loses the server
				// and returns to the main menu, or goes to the server menu if the opponent left.
				if (Variables.GameEnded)
					ChangeState(Variables.STATE_AFTERGAME);
				else
					if (Variables.GAMETYPE == Variables.GAMETYPE_BLUETOOTH
							&& (!bluetoothManager.mBluetoothAdapter.isEnabled()
							|| bluetoothManager.STATE != BluetoothManager.STATE_CONNECTED))
					{
						if (Variables.LeftGame)
							Dialogs.DialogMessage(R.string.Disconnected,
									R.string.OpponentLeft);
						else
							Dialogs.DialogMessage(R.string.Disconnected,
									R.string.ConnectionLost);

						ChangeState(Variables.STATE_MAINMENU);
					}
					else
						if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
							if (isNetworkAvailable())
							{
								if (serverManager.isConnected())
								{
									if (Variables.LeftGame)
									{
										Dialogs.DialogMessage(R.string.Disconnected,
												R.string.OpponentLeft);

										ChangeState(Variables.STATE_SERVER_MENU);
									}
								}
								else
								{
									Dialogs.DialogMessage(R.string.Disconnected,
											R.string.ConnectionLost);
									ChangeState(Variables.STATE_MAINMENU);
								}
							}
							else
								serverManager.connectionLost();

				break;

			// Arrangement: the panel and STATE are set on the UI thread, and the player's nation
			// label and the placing ships are prepared afterwards.
			case Variables.STATE_ARRANGE:
				switch (Variables.GAMETYPE)
				{
					case Variables.GAMETYPE_ANDROID:
						// Clearing the enemy nation makes the game state pick a new random
						// opponent.
						Variables.Game_EnemyNation = -1;

						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								HideAllViews();
								Buttons_Arrange.setVisibility(View.VISIBLE);
								Variables.STATE = Variables.STATE_ARRANGE;
							}
						});

						break;

					case Variables.GAMETYPE_BLUETOOTH:
					case Variables.GAMETYPE_SERVER:
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								HideAllViews();
								Buttons_Arrange.setVisibility(View.VISIBLE);
								Variables.STATE = Variables.STATE_ARRANGE;
							}
						});

						// Server games keep the arrange timer ticking; it is reset to the maximum
						// only when it had reached zero.
						if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
						{
							gameView.TimerTick = true;

							activity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									activity.findViewById(R.id.Timer).setVisibility(
											View.VISIBLE);

									int timer = gameView.Timer / 1000;

									Timer.setText(String.valueOf(timer));

									if (gameView.Timer == 0)
										gameView.Timer = Config.MaxTimeToArrange;
								}
							});
						}

						if (Variables.game_Paused)
							Dialogs.ShowDialog(Dialogs.Dlg_Pause);

						break;
				}

				// The player's nation caption is turned 90 degrees and centred on the left edge:
				// with a screen height of 720 and a rotated height of 300 it sits at Y 210.
				// Game_PlayerNation must not be -1 here, since it indexes gameView.man.
				gameView.background.NationLeft = Functions.RotateBitmap(
						gameView.man[Variables.Game_PlayerNation].bmp_txt_normal, 90);
				gameView.background.NationLeftX = 0;
				gameView.background.NationLeftY = Variables.ScreenHeight / 2
						- gameView.background.NationLeft.getHeight() / 2;

				// The placing ships are loaded after the label is set, and CheckShips runs after
				// them.
				gameView.LoadPlacingShips();
				gameView.CheckShips();

				if (Variables.game_Paused)
				{
					Dialogs.ShowDialog(Dialogs.Dlg_Pause);
				}

				// In Bluetooth mode the disconnect test fires whenever the manager's STATE is not
				// STATE_CONNECTED.
				if (Variables.GameEnded)
					ChangeState(Variables.STATE_AFTERGAME);
				else
					if (Variables.GAMETYPE == Variables.GAMETYPE_BLUETOOTH
							&& bluetoothManager.STATE != BluetoothManager.STATE_CONNECTED
							&& (!bluetoothManager.mBluetoothAdapter.isEnabled()
							|| bluetoothManager.STATE != BluetoothManager.STATE_CONNECTED))
					{
						if (Variables.LeftGame)
							Dialogs.DialogMessage(R.string.Disconnected,
									R.string.OpponentLeft);
						else
							Dialogs.DialogMessage(R.string.Disconnected,
									R.string.ConnectionLost);

						ChangeState(Variables.STATE_MAINMENU);
					}
					else
						if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
							if (isNetworkAvailable())
							{
								if (serverManager.isConnected())
								{
									if (Variables.LeftGame)
									{
										Dialogs.DialogMessage(R.string.Disconnected,
												R.string.OpponentLeft);

										ChangeState(Variables.STATE_SERVER_MENU);
									}
								}
								else
								{
									Dialogs.DialogMessage(R.string.Disconnected,
											R.string.ConnectionLost);
									ChangeState(Variables.STATE_MAINMENU);
								}
							}
							else
								serverManager.connectionLost();

				break;

			// Game state: the bot mode builds the bot and its ships, and network modes wait for
			// the opponent. Both modes then draw the nation labels and anchor and run the same end
			// and connection checks as above.
			case Variables.STATE_GAME:
				switch (Variables.GAMETYPE)
				{
					case Variables.GAMETYPE_ANDROID:
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								HideAllViews();
								Replay.setVisibility(View.VISIBLE);
							}
						});

						// The opponent is chosen only when arriving from another state, so a
						// resume keeps the saved one. After arrangement the last value is -1, so
						// the loop keeps drawing until it gets any nation other than the player's.
						if (Variables.STATE != Variables.STATE_GAME)
						{
							int LastNation = Variables.Game_EnemyNation;
							Random rnd = new Random();
							while (Variables.Game_EnemyNation == LastNation
									|| Variables.Game_EnemyNation == Variables.Game_PlayerNation)
								Variables.Game_EnemyNation = rnd.nextInt(gameView.man.length);
						}

						// A new bot is built on every entry, including a resume, from the current
						// small-field cells and both ship lists, and it places its own ships.
						gameView.bot = new Bot(Variables.Game_BotDifficulty,
								gameView.FieldSmall.Cells, gameView.FieldSmall.ships,
								gameView.FieldBig.ships, gameView,
								Variables.Game_EnemyNation);

						gameView.bot.PlaceShips();

						Variables.STATE = Variables.STATE_GAME;

						break;

					case Variables.GAMETYPE_BLUETOOTH:
					case Variables.GAMETYPE_SERVER:
						// A network turn restarts with no shot awaiting an answer.
						gameView.WaitingForAnswer = false;

						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								HideAllViews();
								Pause.setVisibility(View.VISIBLE);

								if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
								{
									activity.findViewById(R.id.Timer).setVisibility(
											View.VISIBLE);

									int timer = gameView.Timer / 1000;

									Timer.setText(String.valueOf(timer));
								}

								// The waiting text stays until the opponent has reported being
								// ready.
								if (!Variables.OpponentReady)
									OpponentWait.setVisibility(View.VISIBLE);
							}
						});

						break;
				}

				Variables.STATE = Variables.STATE_GAME;

				gameView.background.NationLeft = Functions.RotateBitmap(
						gameView.man[Variables.Game_PlayerNation].bmp_txt_normal, 90);
				gameView.background.NationLeftX = 0;
				gameView.background.NationLeftY = Variables.ScreenHeight / 2
						- gameView.background.NationLeft.getHeight() / 2;

				// The enemy label appears only once the enemy nation is known. It is turned the
				// other way and aligned to the right edge, so X is the screen width minus the
				// bitmap width.
				if (Variables.Game_EnemyNation != -1)
				{
					gameView.background.NationRigth = Functions.RotateBitmap(
							gameView.man[Variables.Game_EnemyNation].bmp_txt_normal, -90);
					gameView.background.NationRigthX = Variables.ScreenWidth
							- gameView.background.NationRigth.getWidth();
					gameView.background.NationRigthY = Variables.ScreenHeight / 2
							- gameView.background.NationRigth.getHeight() / 2;
				}

				// The anchor sits two cells left of the big field and two cells down: with
				// FieldBigStartX 400 and a cell of 40 that is (320, 80).
				gameView.background.AnchorX = Variables.Game_FieldBigStartX
						- (Variables.Game_CellBigSize * 2);
				gameView.background.AnchorY = Variables.Game_CellBigSize * 2;

				if (Variables.game_Paused)
				{
					Dialogs.ShowDialog(Dialogs.Dlg_Pause);
				}

				// An ended game is no longer marked as started before moving to the after-game
				// screen.
				if (Variables.GameEnded)
				{
					Variables.GameStarted = false;
					ChangeState(Variables.STATE_AFTERGAME);
				}
				else
					if (Variables.GAMETYPE == Variables.GAMETYPE_BLUETOOTH
							&& bluetoothManager.STATE != BluetoothManager.STATE_CONNECTED
							&& (!bluetoothManager.mBluetoothAdapter.isEnabled()
							|| bluetoothManager.STATE != BluetoothManager.STATE_CONNECTED))
					{
						if (Variables.LeftGame)
							Dialogs.DialogMessage(R.string.Disconnected,
									R.string.OpponentLeft);
						else
							Dialogs.DialogMessage(R.string.Disconnected,
									R.string.ConnectionLost);

						ChangeState(Variables.STATE_MAINMENU);
					}
					else
						if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
							if (isNetworkAvailable())
							{
								if (serverManager.isConnected())
								{
									if (Variables.LeftGame)
									{
										Dialogs.DialogMessage(R.string.Disconnected,
												R.string.OpponentLeft);

										ChangeState(Variables.STATE_SERVER_MENU);
									}
								}
								else
								{
									Dialogs.DialogMessage(R.string.Disconnected,
											R.string.ConnectionLost);
									ChangeState(Variables.STATE_MAINMENU);
								}
							}
							else
								serverManager.connectionLost();

				break;

			// After-game screen: it shows win or lose text and both nations facing each other,
			// handles the tournament score and timer, and then checks the connection.
			case Variables.STATE_AFTERGAME:
			{
				// With either nation unknown the case ends at once; SaveData and the sound setup
				// after the switch still run.
				if (Variables.Game_PlayerNation == -1 || Variables.Game_EnemyNation == -1)
					break;

				gameView.GamePlayed = true;

				// The caption bitmap is loaded only when a sound manager exists, alongside its
				// sound.
				if (soundManager != null)
				{
					if (Variables.Game_PlayerWon)
					{
						Textures.AftergameText = BitmapFactory.decodeResource(
								activity.getResources(), R.drawable.txt_win);
						// The caption is scaled by rateBig times 1.5: with rateBig 0.5 a 400 by
						// 100 image becomes 300 by 75.
						Textures.AftergameText = Bitmap.createScaledBitmap(
								Textures.AftergameText,
								(int) (Textures.AftergameText.getWidth()
										* Variables.rateBig * 1.5),
								(int) (Textures.AftergameText.getHeight()
										* Variables.rateBig * 1.5), true);

						soundManager.playSound(SoundManager.SOUND_WIN, 0);
					}
					else
					{
						Textures.AftergameText = BitmapFactory.decodeResource(
								activity.getResources(), R.drawable.txt_lose);
						Textures.AftergameText = Bitmap.createScaledBitmap(
								Textures.AftergameText,
								(int) (Textures.AftergameText.getWidth()
										* Variables.rateBig * 1.5),
								(int) (Textures.AftergameText.getHeight()
										* Variables.rateBig * 1.5), true);

						soundManager.playSound(SoundManager.SOUND_LOSE, 0);
					}
				}

				// The enemy picture comes from Game_EnemyNation_afterGame, and the facing
				// direction for the flip is looked up below.
				Bitmap bmp_player = Textures.manB[Variables.Game_PlayerNation];
				Bitmap bmp_enemy = Textures.manB[Variables.Game_EnemyNation_afterGame];

				// The player must face right and the enemy left; a horizontal mirror through
				// preScale(-1, 1) turns a picture that faces the wrong way.
				if (Variables.manLookDirections[Variables.Game_PlayerNation] == Variables.DIRECTION_LEFT)
				{
					Matrix matrix = new Matrix();
					matrix.preScale(-1.0f, 1.0f);
					bmp_player = Bitmap.createBitmap(bmp_player, 0, 0,
							bmp_player.getWidth(), bmp_player.getHeight(), matrix,
							false);
				}

				if (Variables.manLookDirections[Variables.Game_EnemyNation] == Variables.DIRECTION_RIGHT)
				{
					Matrix matrix = new Matrix();
					matrix.preScale(-1.0f, 1.0f);
					bmp_enemy = Bitmap.createBitmap(bmp_enemy, 0, 0,
							bmp_enemy.getWidth(), bmp_enemy.getHeight(), matrix, false);
				}

				// The player stands 3 cells from the left and the enemy 8 cells from the right,
				// both 4 cells down: with a width of 1280 and a cell of 40 the enemy's X is 960.
				gameView.PlayerMan = new Man(bmp_player, null,
						Textures.txtB[Variables.Game_PlayerNation], null, null);
				gameView.PlayerMan.updatePos(Variables.Game_CellBigSize * 3,
						Variables.Game_CellBigSize * 4);

				gameView.EnemyMan = new Man(bmp_enemy, null,
						Textures.txtB[Variables.Game_EnemyNation_afterGame], null, null);
				gameView.EnemyMan.updatePos(Variables.ScreenWidth
						- Variables.Game_CellBigSize * 8,
						Variables.Game_CellBigSize * 4);

				HideAllViews();

				// Tournament server mode. On the first entry (STATE not yet after-game) a player
				// score of 3 or more ends the series, and while both scores are below 3 the
				// arrange timer is restarted. On re-entry the timer is only shown again.
				if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER
						&& Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2)
					if (Variables.STATE != Variables.STATE_AFTERGAME)
					{
						if (Variables.Game_PlayerScore >= 3)
							Variables.GameEnded = true;
						else
							if (Variables.Game_PlayerScore < 3
									&& Variables.Game_EnemyScore < 3)
							{
								gameView.Timer = Config.MaxTimeToArrange;
								gameView.TimerTick = true;

								activity.runOnUiThread(new Runnable()
								{
									public void run()
									{
										activity.findViewById(R.id.Timer)
												.setVisibility(View.VISIBLE);

										int timer = gameView.Timer / 1000;

										Timer.setText(String.valueOf(timer));
									}
								});
							}
					}
					else
						if (Variables.Game_PlayerScore < 3
								&& Variables.Game_EnemyScore < 3)
							activity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									activity.findViewById(R.id.Timer).setVisibility(
											View.VISIBLE);

									int timer = gameView.Timer / 1000;

									Timer.setText(String.valueOf(timer));
								}
							});

				// WaitTime 2000 delays leaving the screen: onBackPressed ignores back while it is
				// not 0, and the thread below polls until it reaches 0.
				gameView.WaitTime = 2000;
				Variables.STATE = Variables.STATE_AFTERGAME;

				if (Variables.game_Paused)
				{
					Dialogs.ShowDialog(Dialogs.Dlg_Pause);
				}

				// A bot game can be replayed at once, so its ended flag is cleared here.
				if (Variables.GAMETYPE == Variables.GAMETYPE_ANDROID)
					Variables.GameEnded = false;
				else
				{
					// The outer test fires when the current network mode has lost its link; the
					// inner test reads the Bluetooth manager's state and adapter.
					if (Variables.GAMETYPE == Variables.GAMETYPE_BLUETOOTH
							&& bluetoothManager.STATE != BluetoothManager.STATE_CONNECTED
							|| Variables.GAMETYPE == Variables.GAMETYPE_SERVER
							&& !serverManager.isConnected())
					{
						if (bluetoothManager.STATE != BluetoothManager.STATE_CONNECTED
								|| !bluetoothManager.mBluetoothAdapter.isEnabled())
						{
							if (Variables.LeftGame)
								Dialogs.DialogMessage(R.string.Disconnected,
										R.string.OpponentLeft);
							else
								Dialogs.DialogMessage(R.string.Disconnected,
										R.string.ConnectionLost);

							ChangeState(Variables.STATE_MAINMENU);
						}

						// The flag is cleared whether or not a redirect happened.
						Variables.GameEnded = false;
					}
					else
						if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
							if (isNetworkAvailable())
								new Thread(new Runnable()
								{
									public void run()
									{
										if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER
												&& Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1)
										{
											while (gameView.WaitTime > 0)
											{
												Functions.Sleep(50);
											}

											Variables.GameEnded = false;
											serverManager.ChangeServerGametype(Variables.SERVERGAMETYPE_INMENU, false);

											return;
										}

										Variables.GameEnded = false;

										if (Variables.LeftGame)
										{
											while (gameView.WaitTime > 0)
											{
												Functions.Sleep(50);
											}

											Dialogs.DialogMessage(R.string.Disconnected,
													R.string.OpponentLeft);

											if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
												ChangeState(Variables.STATE_SERVER_MENU);
											else
												ChangeState(Variables.STATE_MAINMENU);
										}
									}
								}).start();
							else
								serverManager.connectionLost();
				}
				break;
			}

			// Bluetooth menu: a missing adapter returns to the main menu. An enabled adapter opens
			// the menu, or retries hosting if a visibility request was pending. A disabled adapter
			// is asked once to enable, and a second visit while still disabled gives up.
			case Variables.STATE_BLUETOOTH_MENU:
				if (bluetoothManager.mBluetoothAdapter == null)
				{
					Toast.makeText(activity, "Bluetooth is not available",
							Toast.LENGTH_LONG).show();
					ChangeState(Variables.STATE_MAINMENU);
				}
				else
					if (bluetoothManager.mBluetoothAdapter.isEnabled())
					{
						// A pending visibility request means the user was hosting, so the waiting
						// state is retried and decides again.
						if (TryedToMakeVisible)
							ChangeState(Variables.STATE_WAITING);
						else
						{
							Variables.Game_PlayerNation = -1;
							Variables.Game_EnemyNation = -1;
							Variables.ChangeGameType(Variables.GAMETYPE_BLUETOOTH);

							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									bluetoothManager.Register();
									HideAllViews();
									Buttons_Bluetooth.setVisibility(View.VISIBLE);
									Variables.STATE = Variables.STATE_BLUETOOTH_MENU;
								}
							});
						}

						// Reaching an enabled adapter ends any enable attempt.
						TryedToEnableBT = false;
					}
					else
						if (TryedToEnableBT)
						{
							// The enable attempt failed or was refused, so the flag is cleared
							// before returning; the main menu then does not redirect back here.
							TryedToEnableBT = false;
							ChangeState(Variables.STATE_MAINMENU);
						}
						else
						{
							// The flag is set before the request so that the next visit to this
							// state can tell the attempt was made.
							TryedToEnableBT = true;
							bluetoothManager.enable();
						}
				break;

			case Variables.STATE_USERS:
				switch (Variables.GAMETYPE)
				{
					case Variables.GAMETYPE_BLUETOOTH:
						// The checks run on a new thread, so FindServers is started from there
						// rather than from the caller.
						Thread t = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// Если адаптер отсутствует
								if (MainActivity.bluetoothManager.mBluetoothAdapter == null) {
									Toast.makeText(MainActivity.activity, "Bluetooth is not available", Toast.LENGTH_LONG).show(); // Сообщаем, что Bluetooth недоступен
									MainActivity.ChangeState(Variables.STATE_MAINMENU);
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
											MainActivity.bluetoothManager.addresses.clear();

											MainActivity.bluetoothManager.IsServer = false; // Мы клиент
											Variables.STATE = Variables.STATE_USERS;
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
						});
						t.start();

						break;
				}

				break;

			case Variables.STATE_WAITING:
				switch (Variables.GAMETYPE)
				{
					case Variables.GAMETYPE_BLUETOOTH:
						// The checks run on a new thread, which reads the adapter's scan mode and
						// may request discoverability.
						Thread t = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// Если адаптер отсутствует
								if (MainActivity.bluetoothManager.mBluetoothAdapter == null) {
									Toast.makeText(MainActivity.activity, "Bluetooth is not available", Toast.LENGTH_LONG).show(); // Сообщаем, что Bluetooth недоступен
									MainActivity.ChangeState(Variables.STATE_MAINMENU);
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
											Variables.STATE = Variables.STATE_WAITING;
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
										MainActivity.ChangeState(Variables.STATE_BLUETOOTH_MENU);
									} else {
										MainActivity.TryedToMakeVisible = true; // Запоминаем попытку
										MainActivity.bluetoothManager.ensureDiscoverable(); // Запрашиваем видимость устройства
									}
								}
							}
						});
						t.start();
						break;
				}

				break;

			// Server menu: with network and a live link it resets all per-match state and returns
			// the server mode to the menu. With network but no link it starts connecting. With no
			// network it warns and goes back to the main menu, or reports a lost link if one was
			// open.
			case Variables.STATE_SERVER_MENU:
				if (isNetworkAvailable())
				{
					if (serverManager.isConnected())
					{
						// Every per-match flag and the timer are reset so that a new match starts
						// clean.
						Variables.LeftGame = false;

						Variables.GameEnded = false;
						Variables.game_Paused = false;

						serverManager.ConnectingToEnemy = false;
						gameView.Timer = 0;
						gameView.TimerTick = false;

						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								HideAllViews();
								Buttons_ServerFreeMain.setVisibility(View.VISIBLE);

								Variables.servergametype_selected = Variables.SERVERGAMETYPE_SELECTED_NONE;
								Variables.Game_PlayerNation = -1;
								Variables.Game_EnemyNation = -1;
								Variables.Game_PlayerScore = 0;
								Variables.Game_EnemyScore = 0;
								activity.findViewById(R.id.Timer).setVisibility(View.GONE);

								activity.findViewById(R.id.Play).setVisibility(View.GONE);
							}
						});

						// Each queue is cleared while holding its own monitor, the same object
						// used to synchronize on it.
						synchronized (serverManager.notSendMessagesToClient)
						{
							serverManager.notSendMessagesToClient.clear();
						}

						synchronized (serverManager.lastCommands)
						{
							serverManager.lastCommands.clear();
						}

						serverManager.ConnectingToEnemy = false;
						serverManager.HELLO_UDP_EXTERNAL_RECEIVED = false;
						serverManager.HELLO_UDP_INTERNAL_RECEIVED = false;

						// The opponent's UDP addresses go back to the manager's nullSocket, and
						// the hello flags are cleared, before the next match.
						serverManager.UDP_Enemy_External_Address = serverManager.nullSocket;
						serverManager.UDP_Enemy_Internal_Address = serverManager.nullSocket;

						Variables.STATE = Variables.STATE_SERVER_MENU;
						serverManager.ChangeServerGametype(Variables.SERVERGAMETYPE_INMENU, false);
					}
					else
					{
						// UDP_OK is cleared before connect(Config.ServerIP, TCP port, UDP port);
						// the timer and server mode are reset.
						serverManager.UDP_OK = false;
						serverManager.connect(Config.ServerIP, Config.ServerPortTCP, Config.ServerPortUDP);

						gameView.Timer = 0;
						gameView.TimerTick = false;
						Variables.SERVERGAMETYPE = Variables.SERVERGAMETYPE_INMENU;
					}
				}
				else
					if (!serverManager.isConnected())
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// This runs on the UI thread, so the nested ChangeState and its
								// posted runnables run there directly.
								Buttons_Menu.setVisibility(View.VISIBLE);

								Dialogs.DialogMessage(R.string.Warning,
										R.string.NoNetworkConnection);

								ChangeState(Variables.STATE_MAINMENU);
							}
						});
					else
						serverManager.connectionLost();

				break;
		}

		// Every transition, including nested redirects, is saved; SaveData returns without writing
		// once the exit was pressed.
		SaveData();

		// onPause releases and nulls the sound manager, so the first transition after a resume
		// rebuilds it.
		if (soundManager == null)
		{
			soundManager = new SoundManager(activity);
			soundManager.LoadSounds();
			soundManager.LoadMediaPlayer();
		}

		// The exit control and the ad are hidden only in the splash state; the check reads STATE
		// when the UI thread runs this.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.findViewById(R.id.Exit).setVisibility(
						Variables.STATE == Variables.STATE_STOPPED ? View.GONE
								: View.VISIBLE);

				adMob.setVisibility(Variables.STATE == Variables.STATE_STOPPED ? View.GONE
						: View.VISIBLE);

				// Outside the splash, the waiting screen and shutdown, the music player is made
				// sure to exist.
				if (Variables.STATE != Variables.STATE_STOPPED
						&& Variables.STATE != Variables.STATE_WAITING
						&& !Variables.Stopping)
				{
					if (soundManager == null)
					{
						soundManager = new SoundManager(activity);
						soundManager.LoadSounds();
					}
					if (soundManager.player == null)
					{
						soundManager.LoadMediaPlayer();
					}
				}
			}
		});

		// A nested call clears Busy at its own end, so the outer call finishes with Busy already
		// false.
		Variables.Busy = false;
	}

	/**
	 * Maps back to the previous screen for each state. It runs on the UI thread, so the runnables
	 * ChangeState posts with runOnUiThread run immediately here rather than later.
	 */
	@Override
	public void onBackPressed()
	{
		// The splash and the support screen end the process; the main menu goes through ExitButton
		// so the settings are saved first.
		switch (Variables.STATE)
		{
			case Variables.STATE_SUPPORT:
			case Variables.STATE_STOPPED:
				Stop(false);
				break;

			case Variables.STATE_MAINMENU:
				ExitButton(null);
				break;

			case Variables.STATE_NATIONCHOISE:
				switch (Variables.GAMETYPE)
				{
					case Variables.GAMETYPE_ANDROID:
						ChangeState(Variables.STATE_MAINMENU);
						break;

					case Variables.GAMETYPE_BLUETOOTH:
					case Variables.GAMETYPE_SERVER:
						Dialogs.ShowDialog(Dialogs.Dlg_Disconnect);
						break;
				}
				break;

			// Going back from arrangement drops the arranged field.
			case Variables.STATE_ARRANGE:
				ChangeState(Variables.STATE_NATIONCHOISE);
				gameView.FieldBig = null;
				break;

			case Variables.STATE_GAME:
				switch (Variables.GAMETYPE)
				{
					case Variables.GAMETYPE_ANDROID:
						ReplayButton(null);
						break;

					case Variables.GAMETYPE_BLUETOOTH:
					case Variables.GAMETYPE_SERVER:
						// Once the opponent is ready, back offers surrender, unless a transition
						// is busy, the enemy already surrendered or the game ended. Before that it
						// offers to disconnect.
						if (Variables.OpponentReady)
						{
							if (!Variables.Busy && !Variables.Game_EnemySurrendered
									&& !Variables.GameEnded)
								Dialogs.ShowDialog(Dialogs.Dlg_Surrender);
						}
						else
							Dialogs.ShowDialog(Dialogs.Dlg_Disconnect);

						break;
				}

				break;

			// Back is ignored until the after-game delay has run down to exactly 0.
			case Variables.STATE_AFTERGAME:
				if (gameView.WaitTime != 0)
					break;

				// A tournament still under 3 points on both sides continues with another nation
				// choice; other server games return to the server menu, and other modes pick a
				// nation again.
				if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
				{
					if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2
							&& Variables.Game_PlayerScore < 3
							&& Variables.Game_EnemyScore < 3)
						ChangeState(Variables.STATE_NATIONCHOISE);
					else
						ChangeState(Variables.STATE_SERVER_MENU);
				}
				else
					ChangeState(Variables.STATE_NATIONCHOISE);

				// Both fields are dropped after the transition, so the next arrangement and game
				// build new ones.
				gameView.FieldBig = null;
				gameView.FieldSmall = null;

				break;

			// Leaving the Bluetooth menu stops the manager and unregisters it before the main
			// menu.
			case Variables.STATE_BLUETOOTH_MENU:
				bluetoothManager.stop();
				bluetoothManager.Unregister();
				ChangeState(Variables.STATE_MAINMENU);
				break;

			// Leaving the host list cancels discovery and returns to the Bluetooth menu.
			case Variables.STATE_USERS:
				switch (Variables.GAMETYPE)
				{
					case Variables.GAMETYPE_BLUETOOTH:
						bluetoothManager.mBluetoothAdapter.cancelDiscovery();
						ChangeState(Variables.STATE_BLUETOOTH_MENU);
						break;
				}
				break;

			// Leaving the waiting screen stops the listening manager and returns to the Bluetooth
			// menu.
			case Variables.STATE_WAITING:
				switch (Variables.GAMETYPE)
				{
					case Variables.GAMETYPE_BLUETOOTH:
						bluetoothManager.stop();

						ChangeState(Variables.STATE_BLUETOOTH_MENU);
						break;
				}
				break;

			// The server menu asks before disconnecting instead of leaving at once.
			case Variables.STATE_SERVER_MENU:
				Dialogs.ShowDialog(Dialogs.Dlg_DisconnectFromServer);
				break;
		}
	}

	/**
	 * The menu key opens the sound settings; the key is still passed to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
			SoundButton(null);

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resets the per-run flags and static references, then does all loading on a background thread
	 * because it must wait for the drawing surface. That thread restores saved data, builds
	 * textures, dialogs, sounds and nations, lays out the panels, re-enters the saved state and
	 * starts the ad loop and drawing threads.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("BattleShip", "OnResume");
		// A new ad load is attempted on each resume, and an exit pressed earlier no longer blocks
		// saving.
		adLoaded = false;
		krestPressed = false;

		Configuration config = getResources().getConfiguration();
		Log.e("BattleShip", "Config - " + config.toString());

		Variables.Stopping = false;
		activity = this;

		Dialogs.DismissDialogs();

		// The managers are static, so they survive across activity instances and are created only
		// the first time; the Bluetooth manager is pointed at the current gameView.
		if (bluetoothManager == null)
			bluetoothManager = new BluetoothManager(activity);
		bluetoothManager.gameView = gameView;

		if (serverManager == null)
			serverManager = new ServerManager(activity);

		// Timer is looked up again here, in addition to onCreate.
		Timer = (TextView) findViewById(R.id.Timer);

		// The steps inside run in order: LoadData needs gameView, Textures.Load precedes the
		// nation list, which needs Textures.manC, and the state is re-entered only after layout.
		Thread LoadingThread = new Thread(new Runnable()
		{
			public void run()
			{
				// Polls every 50 ms until gameView reports its surface ready.
				while (!gameView.SurfaceLoaded)
				{
					Functions.Sleep(50);
				}

				LoadData();

				Variables.Load();

				Textures.Load();

				Dialogs.CreateDialogs();

				soundManager = new SoundManager(activity);
				soundManager.LoadSounds();

				mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);

				// One nation per avatar bitmap. The first four are always open; others are open
				// only if ManOpened_i was saved true, and locked ones carry the lock bitmap.
				gameView.man = new Man[Textures.manC.length];
				for (int i = 0; i < gameView.man.length; i++)
				{
					boolean isOpened = mSettings.getBoolean("ManOpened_" + i, false);
					if (i < 4)
						isOpened = true;
					Bitmap bitmap = isOpened ? null : Textures.bmp_isNotOpened;

					gameView.man[i] = new Man(Textures.manC[i], null, Textures.txtC[i],
							null, bitmap);
				}

				// Purchase checking waits for the billing binding on its own thread, so loading
				// continues without it.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						checkAndUnlockBoughItems();
					}
				}).start();

				// A restored choice greys every other nation, as the nation-choice screen does.
				if (Variables.Game_PlayerNation != -1)
				{
					for (int i = 0; i < gameView.man.length; i++)
					{
						if (i != Variables.Game_PlayerNation)
							gameView.man[i].Grey = true;
					}
				}

				Variables.gameViewLoad(gameView);

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						UsersOnline.setVisibility(View.GONE);

						// The menu bar is 15 cells wide (4 times 0.75 times 5) and 2.25 cells
						// high, centred, two cells above the bottom: with a cell of 40 that is 600
						// by 90, 80 px up.
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
								(int) ((Variables.Game_CellBigSize * 4 * 0.75) * 5),
								(int) (Variables.Game_CellBigSize * 3 * 0.75));
						params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
						params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params1.setMargins(0, 0, 0, Variables.Game_CellBigSize * 2);
						Buttons_Menu.setLayoutParams(params1);

						// Integer division rounds the height: for a cell of 40, 40*5/3 is 66, and
						// times 3 gives 198 rather than 200.
						RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
								Variables.Game_CellBigSize * 5, Variables.Game_CellBigSize
										* 5 / 3 * 3);
						// The top margin is 3.5 cells minus a third of five cells: 140 - 66 = 74
						// px for a cell of 40.
						params2.setMargins(
								(int) (Variables.Game_CellBigSize * 2.5),
								(int) (Variables.Game_CellBigSize * 3.5)
										- Variables.Game_CellBigSize * 5 / 3, 0, 0);
						Buttons_Nation.setLayoutParams(params2);

						// The timer is 2 by 2 cells with its text scaled from 60 by rateBig.
						RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(
								Variables.Game_CellBigSize * 2, Variables.Game_CellBigSize * 2);
						Timer.setLayoutParams(params10);
						Timer.setTextSize((int) (60.0f * Variables.rateBig));

						RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params3.addRule(RelativeLayout.CENTER_IN_PARENT);
						Buttons_Bluetooth.setLayoutParams(params3);

						// Next is 5 by 5/3 cells (200 by 66 for a cell of 40), aligned right, 3.5
						// cells down and 2.5 cells in from the right.
						RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
								Variables.Game_CellBigSize * 5, Variables.Game_CellBigSize * 5 / 3);
						params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params5.setMargins(
								0,
								(int) (Variables.Game_CellBigSize * 3.5),
								(int) (Variables.Game_CellBigSize * 2.5),
								0);
						Next.setLayoutParams(params5);

						// Only the saved difficulty is switched on; the other two keep whatever
						// background the layout gave them.
						switch (Variables.Game_BotDifficulty)
						{
							case 1:
								Easy.setBackgroundResource(R.drawable.btn_easy_on);
								break;

							case 2:
								Medium.setBackgroundResource(R.drawable.btn_medium_on);
								break;

							case 3:
								Hard.setBackgroundResource(R.drawable.btn_hard_on);
								break;
						}

						// The arrange panel is half the space left of the big field minus one
						// cell, and 30 px taller than it is wide: FieldBigStartX 400 and a cell of
						// 40 give 180 by 210.
						RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
								(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize)
										/ 2,
								(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize)
										/ 2 + 30);
						params6.setMargins(Variables.Game_CellBigSize * 2,
								(int) (Variables.Game_CellBigSize * 1.5), 0, 0);
						Buttons_Arrange.setLayoutParams(params6);

						// Replay has the same width and a height of a sixth of that space plus 10:
						// 360/6 + 10 = 70 px.
						RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
								(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize)
										/ 2,
								(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize)
										/ 6 + 10);
						params7.setMargins(Variables.Game_FieldSmallStartX,
								(int) (Variables.Game_CellBigSize * 1.5), 0, 0);
						Replay.setLayoutParams(params7);

						// Pause subtracts two cells before halving, so it is 160 px wide in the
						// same example.
						RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
								(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize * 2) / 2,
								(Variables.Game_FieldBigStartX - Variables.Game_CellBigSize)
										/ 6 + 10);
						params8.setMargins(Variables.Game_FieldSmallStartX,
								(int) (Variables.Game_CellBigSize * 1.5), 0, 0);
						Pause.setLayoutParams(params8);

						// Play is the space minus two cells divided by 1.5 and by 4.5: 320/1.5
						// gives 213 and 320/4.5 gives 71 (after truncation).
						RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(
								(int) ((Variables.Game_FieldBigStartX - Variables.Game_CellBigSize * 2) / (1.5)),
								(int) ((Variables.Game_FieldBigStartX - Variables.Game_CellBigSize * 2) / (4.5)));
						params9.setMargins(Variables.ScreenWidth / 2 + Variables.Game_CellBigSize,
								(int) (Variables.Game_CellBigSize * 7.5), 0, 0);
						findViewById(R.id.Play).setLayoutParams(params9);

						// Re-entering the state runs on a new thread because the splash branch
						// sleeps and network branches may connect.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// Any saved state numbered below STATE_STOPPED is raised to
									// it, which makes a fresh start show the splash.
									if (Variables.STATE < Variables.STATE_STOPPED)
										Variables.STATE = Variables.STATE_STOPPED;

									// Re-entering the saved state rebuilds its views, timers and
									// bot from the data LoadData restored.
									ChangeState(Variables.STATE);

									// A paused duel that has not ended reopens its pause dialog
									// after the state is rebuilt.
									if (Variables.game_Paused)
										if (serverManager.isConnected())
											switch (Variables.SERVERGAMETYPE)
											{
												case Variables.SERVERGAMETYPE_INGAME1:
													if (Variables.GameEnded == false)
														Dialogs.ShowDialog(Dialogs.Dlg_Pause);
													break;
											}
								}
								catch (Exception _e)
								{
									// Any failure while restoring falls back to the main menu.
									ChangeState(Variables.STATE_MAINMENU);
								}

								// If the bot game was saved with the bot to move, the bot moves
								// now.
								if (Variables.STATE == Variables.STATE_GAME
										&& Variables.GAMETYPE == Variables.GAMETYPE_ANDROID
										&& !Variables.Game_PlayerTurn)
									gameView.bot.Turn();
							}
						}).start();
					}
				});

				// Retries the banner every 10 s until one loads; the loop also ends when onPause
				// clears Textures.Loaded.
				new Thread(new Runnable()
				{
					public void run()
					{
						// The request is made only when a network is up; adLoaded is set from the
						// listener once a banner arrives.
						while (adLoaded != true && Textures.Loaded)
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (isNetworkAvailable())
									{
										AdRequest adRequest = new AdRequest.Builder().build();
										adMob.loadAd(adRequest);

										adMob.setAdListener(new AdListener()
										{
											@Override
											public void onAdLoaded()
											{
												super.onAdLoaded();
												adLoaded = true;
											}
										});
									}
								}
							});

							Functions.Sleep(1000 * 10);
						}
					}
				}).start();

				// The drawing threads start only after everything above is loaded.
				gameView.StartThreads();
			}
		});
		// Only this thread's start happens on the UI thread; all the work above runs on it.
		LoadingThread.start();
	}

	/**
	 * Posts the hiding of every fixed panel and the timer; the nation picker, the messages layout,
	 * the exit control and the ad are left alone.
	 */
	static void HideAllViews()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Buttons_Menu.setVisibility(View.GONE);
				Buttons_Nation.setVisibility(View.GONE);
				Next.setVisibility(View.GONE);
				Buttons_Arrange.setVisibility(View.GONE);
				Replay.setVisibility(View.GONE);
				Pause.setVisibility(View.GONE);
				Buttons_Bluetooth.setVisibility(View.GONE);
				Layout_Search_Users.setVisibility(View.GONE);
				Scroll_Users.setVisibility(View.GONE);
				Buttons_Waiting.setVisibility(View.GONE);
				OpponentWait.setVisibility(View.GONE);
				Buttons_ServerFreeMain.setVisibility(View.GONE);
				txt_Message.setVisibility(View.GONE);

				activity.findViewById(R.id.Timer).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Pauses the game and releases its resources. Each risky step has its own try block, so a
	 * failure in one still lets the later cleanup and the final save run.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// With this false, ChangeState returns at once and the ad loop ends until the next load.
		Textures.Loaded = false;

		Textures.man_big = null;
		Textures.txt_big = null;

		// The nation picker is removed and the ship dialog hidden, as when leaving nation choice.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (Scroll_Nations != null)
					rootView.removeView(Scroll_Nations);
				if (border_left != null)
					rootView.removeView(border_left);
				if (border_right != null)
					rootView.removeView(border_right);

				Scroll_Nations = null;
				border_left = null;
				border_right = null;

				if (Dialogs.Dlg_Ship != null)
					Dialogs.Dlg_Ship.hide();
			}
		});

		// Stopping also keeps ChangeState from rebuilding the music player during the pause.
		Variables.Stopping = true;
		try
		{
			// A Bluetooth search or wait is cancelled, and STATE is set so that the resume lands
			// on the Bluetooth menu.
			if (Variables.STATE == Variables.STATE_USERS
					|| Variables.STATE == Variables.STATE_WAITING)
			{
				CancelButton(null);
				Variables.STATE = Variables.STATE_BLUETOOTH_MENU;
			}

			// A server search in progress is dropped back to the menu so no match is made while
			// away.
			if (Variables.STATE == Variables.STATE_SERVER_MENU
					&& (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_SEARCHING1 || Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_SEARCHING2))
			{
				serverManager.ConnectingToEnemy = false;

				serverManager.ChangeServerGametype(Variables.SERVERGAMETYPE_INMENU, false);
			}
			else
				if (Variables.GAMETYPE == Variables.GAMETYPE_BLUETOOTH
						&& bluetoothManager != null
						&& bluetoothManager.STATE == BluetoothManager.STATE_CONNECTED)
				{
					// A connected Bluetooth game is paused locally and the peer is told.
					Variables.game_Paused = true;
					gameView.TimerTick = false;

					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							SendMessage("Pause", Message.ADDRESS_BLUETOOTH, false);
						}
					}).start();
				}
				else
					if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER
							&& serverManager != null
							&& serverManager.isConnected())
						if (Variables.STATE != Variables.STATE_SERVER_MENU)
							if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME2
									&& Variables.Game_PlayerScore < 3
									&& Variables.Game_EnemyScore < 3)
							{
								// A server tournament still under 3 points on both sides is paused
								// and the enemy told.
								Variables.game_Paused = true;
								gameView.TimerTick = false;

								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										SendMessage("Pause", serverManager.ADDRESS_ENEMY,
												true);
									}
								}).start();
							}
							else
								if (Variables.SERVERGAMETYPE == Variables.SERVERGAMETYPE_INGAME1
										&& !Variables.GameEnded)
								{
									// A duel that has not ended is paused and the enemy told the
									// same way.
									Variables.game_Paused = true;
									gameView.TimerTick = false;

									new Thread(new Runnable()
									{
										@Override
										public void run()
										{
											SendMessage("Pause", serverManager.ADDRESS_ENEMY,
													true);
										}
									}).start();
								}

		}
		catch (Exception _e)
		{

		}

		// Dialogs are dismissed so they do not outlive the pause.
		try
		{
			Dialogs.DismissDialogs();
		}
		catch (Exception _e)
		{

		}

		// Discovery is cancelled and the receiver unregistered; a missing manager or adapter only
		// skips this step.
		try
		{
			bluetoothManager.mBluetoothAdapter.cancelDiscovery();
			bluetoothManager.Unregister();
		}
		catch (Exception _e)
		{

		}

		// The music player and sound pool are released and the manager nulled, so ChangeState
		// creates a new one after the resume.
		try
		{
			if (soundManager != null)
			{
				if (soundManager.player != null)
					soundManager.player.release();

				soundManager.soundPool.release();
				soundManager = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Panels are hidden so the resumed state shows only what its transition turns on.
		HideAllViews();

		try
		{
			// The drawing threads are flagged off; an error here is printed and the save still
			// runs.
			StopThreads();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// Saving last means the paused flag set above is stored with the game.
			SaveData();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * The billing service is unbound only while connected.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mService != null)
		{
			unbindService(mServiceConn);
		}
	}

	/**
	 * Expects both threads to exist; onPause catches the exception when they do not.
	 */
	private void StopThreads()
	{
		gameView.gameThread.Started = false;
		gameView.backgroundThread.Started = false;
	}

	/**
	 * Writes only the state key and commits synchronously.
	 */
	static void SaveState(int STATE)
	{
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt("STATE", STATE);
		editor.commit();
	}

	/**
	 * Rewrites all saved data from the current game. The first commit wipes every key, and
	 * everything, including the ManOpened flags taken from the current nation list, is written
	 * again and committed.
	 */
	static void SaveData()
	{
		// After the exit was pressed nothing is written, so the preferences ExitButton saved stay
		// as they are.
		if (activity.krestPressed)
			return;

		SharedPreferences.Editor editor = mSettings.edit();

		// Clearing first means keys of an earlier state, such as ship data from a finished game,
		// do not survive into this save.
		editor.clear();
		editor.commit();

		// Common keys are written for every state; LoadData reads them back with matching
		// defaults.
		editor.putInt("STATE", Variables.STATE);
		editor.putInt("GAMETYPE", Variables.GAMETYPE);
		editor.putInt("SERVERGAMETYPE", Variables.SERVERGAMETYPE);
		editor.putBoolean("Played", gameView.GamePlayed);
		editor.putBoolean("Ended", Variables.GameEnded);
		editor.putBoolean("Paused", Variables.game_Paused);
		editor.putBoolean("BackSound", Variables.Option_BackSounds);
		editor.putBoolean("GameSound", Variables.Option_GameSounds);
		editor.putBoolean("EnemySound", Variables.Option_EnemySounds);
		editor.putBoolean("PlayerTurn", Variables.Game_PlayerTurn);

		editor.putBoolean("EnabledBackSound", Variables.Option_EnabledBackSounds);
		editor.putBoolean("EnabledGameSound", Variables.Option_EnabledGameSounds);
		editor.putBoolean("EnabledEnemySound", Variables.Option_EnabledEnemySounds);

		editor.putInt("PlayerScore", Variables.Game_PlayerScore);
		editor.putInt("EnemyScore", Variables.Game_EnemyScore);

		editor.putInt("Difficulty", Variables.Game_BotDifficulty);

		editor.putInt("PlayerNation", Variables.Game_PlayerNation);
		editor.putInt("EnemyNation", Variables.Game_EnemyNation);

		editor.putInt("Timer", gameView.Timer);

		// A nation counts as opened when it carries no lock bitmap.
		int index = 0;
		for (Man man : gameView.man)
		{
			editor.putBoolean("ManOpened_" + index, man.isNotOpened == null);
			index++;
		}

		// Ship keys are numbered from 1: a field with ten ships writes ShipType_1 to ShipType_10,
		// and ShipCount holds the total for LoadData.
		int iterator = 0;
		switch (Variables.STATE)
		{
			case Variables.STATE_ARRANGE:
				editor.putInt("FieldSize", Variables.Game_FieldSize);

				// Arrangement stores each ship's last cell, type and orientation without a suffix.
				for (Ship s : gameView.FieldBig.ships)
				{
					iterator++;

					editor.putInt("ShipCellX_" + iterator, s.LastCellX);
					editor.putInt("ShipCellY_" + iterator, s.LastCellY);

					editor.putInt("ShipType_" + iterator, s.Type);
					editor.putBoolean("ShipVertical_" + iterator, s.Vertical);
				}

				editor.putInt("ShipCount", iterator);

				break;

			// The game state suffixes ship keys with _Big or _Small and adds health; the counter
			// restarts at 1 for the small field.
			case Variables.STATE_GAME:
				editor.putBoolean("Paused", Variables.game_Paused);

				editor.putInt("FieldSize", Variables.Game_FieldSize);

				for (Ship s : gameView.FieldBig.ships)
				{
					iterator++;

					editor.putInt("ShipCellX_" + iterator + "_Big", s.LastCellX);
					editor.putInt("ShipCellY_" + iterator + "_Big", s.LastCellY);

					editor.putInt("ShipType_" + iterator + "_Big", s.Type);
					editor.putBoolean("ShipVertical_" + iterator + "_Big", s.Vertical);

					editor.putInt("ShipHealth_" + iterator + "_Big", s.Health);
				}

				iterator = 0;

				for (Ship s : gameView.FieldSmall.ships)
				{
					iterator++;

					editor.putInt("ShipCellX_" + iterator + "_Small", s.LastCellX);
					editor.putInt("ShipCellY_" + iterator + "_Small", s.LastCellY);

					editor.putInt("ShipType_" + iterator + "_Small", s.Type);
					editor.putBoolean("ShipVertical_" + iterator + "_Small", s.Vertical);

					editor.putInt("ShipHealth_" + iterator + "_Small", s.Health);
				}

				// Every cell of both fields is stored: a field size of 10 gives 100 cells times
				// four keys, 400 entries such as Field_Visible_3_7_Big.
				for (int i = 0; i < Variables.Game_FieldSize; i++)
					for (int j = 0; j < Variables.Game_FieldSize; j++)
					{
						editor.putBoolean("Field_Visible_" + i + "_" + j + "_Big",
								gameView.FieldBig.Cells[i][j].Visible);
						editor.putInt("Field_FireAnim_" + i + "_" + j + "_Big",
								gameView.FieldBig.Cells[i][j].FireAnim);

						editor.putBoolean("Field_Visible_" + i + "_" + j + "_Small",
								gameView.FieldSmall.Cells[i][j].Visible);
						editor.putInt("Field_FireAnim_" + i + "_" + j + "_Small",
								gameView.FieldSmall.Cells[i][j].FireAnim);
					}
				break;

			// The after-game screen needs only who won.
			case Variables.STATE_AFTERGAME:
				editor.putBoolean("PlayerWon", Variables.Game_PlayerWon);
				break;
		}

		editor.commit();

	}

	/**
	 * Reads back what SaveData wrote, with defaults for a first run, and rebuilds the fields and
	 * ships of a saved arrangement or game. Any exception sends the game to the main menu; after a
	 * pause that call returns early, because textures are loaded only after this method.
	 */
	private void LoadData()
	{
		try
		{
			mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
			// With no saved state the game starts in STATE_STOPPED, which shows the splash.
			Variables.STATE = mSettings.getInt("STATE", Variables.STATE_STOPPED);

			Log.d("BattleShip", "State : " + Variables.STATE);

			Variables.GAMETYPE = mSettings.getInt("GAMETYPE", Variables.GAMETYPE_ANDROID);

			Variables.SERVERGAMETYPE = mSettings.getInt("SERVERGAMETYPE", Variables.SERVERGAMETYPE_INMENU);

			gameView.GamePlayed = mSettings.getBoolean("Played", false);
			Variables.GameEnded = mSettings.getBoolean("Ended", false);
			Variables.game_Paused = mSettings.getBoolean("Paused", false);

			Variables.Option_BackSounds = mSettings.getBoolean("BackSound", true);
			Variables.Option_GameSounds = mSettings.getBoolean("GameSound", true);
			Variables.Option_EnemySounds = mSettings.getBoolean("EnemySound", true);
			Variables.Game_PlayerTurn = mSettings.getBoolean("PlayerTurn", true);

			gameView.Timer = mSettings.getInt("Timer", 0);

			Variables.Option_EnabledBackSounds = mSettings.getBoolean(
					"EnabledBackSound", true);
			Variables.Option_EnabledGameSounds = mSettings.getBoolean(
					"EnabledGameSound", true);
			Variables.Option_EnabledEnemySounds = mSettings.getBoolean(
					"EnabledEnemySound", true);

			// The enabled flags override the sound options read just above, so a resume always
			// starts from the enabled settings.
			Variables.Option_BackSounds = Variables.Option_EnabledBackSounds;
			Variables.Option_GameSounds = Variables.Option_EnabledGameSounds;
			Variables.Option_EnemySounds = Variables.Option_EnabledEnemySounds;

			Variables.Game_PlayerScore = mSettings.getInt("PlayerScore", 0);
			Variables.Game_EnemyScore = mSettings.getInt("EnemyScore", 0);

			Variables.Game_BotDifficulty = mSettings.getInt("Difficulty", 2);

			Variables.Game_PlayerNation = mSettings.getInt("PlayerNation", -1);
			// Only the bot mode restores the enemy nation; network modes keep the value already in
			// memory.
			if (Variables.GAMETYPE == Variables.GAMETYPE_ANDROID)
				Variables.Game_EnemyNation = mSettings.getInt("EnemyNation", -1);

			switch (Variables.STATE)
			{
				// A saved arrangement rebuilds the big field with all cells hidden and places each
				// of the ShipCount ships at its saved cell.
				case Variables.STATE_ARRANGE:
					Variables.Game_FieldSize = mSettings.getInt("FieldSize", 0);

					gameView.FieldBig = new Field(true, gameView);
					for (int i = 0; i < Variables.Game_FieldSize; i++)
						for (int j = 0; j < Variables.Game_FieldSize; j++)
						{
							gameView.FieldBig.Cells[i][j] = new Cell(i, j, true);
							gameView.FieldBig.Cells[i][j].Visible = false;
						}

					int ShipCount = mSettings.getInt("ShipCount", 0);

					Ship NewShip;

					// Ships are read from 1 to ShipCount, matching how SaveData numbered them; a
					// count of 0 restores an empty field.
					for (int i = 1; i <= ShipCount; i++)
					{
						NewShip = new Ship(
								0,
								0,
								mSettings.getInt("ShipType_" + i, 0),
								mSettings.getBoolean("ShipVertical_" + i, false), true,
								gameView, Variables.Game_PlayerNation);
						NewShip.Place(mSettings.getInt("ShipCellX_" + i, 0),
								mSettings.getInt("ShipCellY_" + i, 0));

						gameView.FieldBig.ships.add(NewShip);
					}

					// CheckShips runs once all ships are placed.
					gameView.CheckShips();

					break;

				// A saved game rebuilds both fields cell by cell with their visibility and fire
				// animation frame; a missing frame defaults to -1.
				case Variables.STATE_GAME:
					Variables.game_Paused = mSettings.getBoolean("Paused", false);

					Variables.Game_FieldSize = mSettings.getInt("FieldSize", 0);

					gameView.FieldBig = new Field(true, gameView);
					gameView.FieldSmall = new Field(false, gameView);
					for (int i = 0; i < Variables.Game_FieldSize; i++)
						for (int j = 0; j < Variables.Game_FieldSize; j++)
						{
							gameView.FieldBig.Cells[i][j] = new Cell(i, j, true);
							gameView.FieldSmall.Cells[i][j] = new Cell(i, j, false);

							gameView.FieldBig.Cells[i][j].Visible = mSettings
									.getBoolean("Field_Visible_" + i + "_" + j + "_Big",
											false);
							gameView.FieldBig.Cells[i][j].FireAnim = mSettings.getInt(
									"Field_FireAnim_" + i + "_" + j + "_Big", -1);

							gameView.FieldSmall.Cells[i][j].Visible = mSettings.getBoolean(
									"Field_Visible_" + i + "_" + j + "_Small", false);
							gameView.FieldSmall.Cells[i][j].FireAnim = mSettings.getInt(
									"Field_FireAnim_" + i + "_" + j + "_Small", -1);
						}

					// Up to ten big-field ships are restored, only those whose type key exists; a
					// ship with health 0 is shown, others stay hidden.
					for (int i = 1; i <= 10; i++)
						if (mSettings.contains("ShipType_" + i + "_Big"))
						{
							NewShip = new Ship(
									0,
									0,
									mSettings.getInt("ShipType_" + i + "_Big", 0),
									mSettings.getBoolean("ShipVertical_" + i + "_Big",
											false), true, gameView,
									Variables.Game_EnemyNation);
							NewShip.Place(
									mSettings.getInt("ShipCellX_" + i + "_Big", 0),
									mSettings.getInt("ShipCellY_" + i + "_Big", 0));

							NewShip.Health = mSettings.getInt("ShipHealth_" + i + "_Big", 0);
							// Health 0 marks the ship as sunk.
							if (NewShip.Health == 0)
								NewShip.Visible = true;
							else
								NewShip.Visible = false;

							gameView.FieldBig.ships.add(NewShip);
						}

					// The small field always gets ten ships, with defaults 0 and false for any
					// missing key.
					for (int i = 1; i <= 10; i++)
					{
						NewShip = new Ship(0, 0, mSettings.getInt("ShipType_" + i
								+ "_Small", 0), mSettings.getBoolean("ShipVertical_" + i
								+ "_Small", false), false, gameView,
								Variables.Game_PlayerNation);
						NewShip.Place(mSettings.getInt("ShipCellX_" + i + "_Small", 0),
								mSettings.getInt("ShipCellY_" + i + "_Small", 0));

						NewShip.Health = mSettings.getInt("ShipHealth_" + i + "_Small", 0);

						gameView.FieldSmall.ships.add(NewShip);
					}

					break;

				case Variables.STATE_AFTERGAME:
					Variables.Game_PlayerWon = mSettings.getBoolean("PlayerWon", false);
					break;
			}
		}
		catch (Exception e)
		{
			// A failure while restoring falls back to the main menu.
			ChangeState(Variables.STATE_MAINMENU);
		}
	}

	/**
	 * False when there is no active network or it is not connected.
	 */
	static boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Routes a message by game mode: Bluetooth ignores ADDRESS, server mode uses it, and in bot
	 * mode nothing is sent. The "000" argument is passed through unchanged.
	 */
	static void SendMessage(String message, int ADDRESS, boolean WaitForAnswer)
	{
		if (Variables.GAMETYPE == Variables.GAMETYPE_BLUETOOTH)
			bluetoothManager.SendMessage(message, "000", WaitForAnswer);
		else
			if (Variables.GAMETYPE == Variables.GAMETYPE_SERVER)
				serverManager.SendMessage(message, ADDRESS, WaitForAnswer, "000");
	}

	/**
	 * Starts a purchase of item_id through the billing service and launches its purchase screen
	 * with request code 1001, which onActivityResult handles; without a bound service it shows an
	 * error dialog instead.
	 */
	public void BuyItem(String item_id)
	{
		if (mService != null)
		{
			try
			{
				// Arguments are the billing API version 3, this package, the item, the "inapp"
				// item type and an empty developer payload.
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
						item_id, "inapp", "");
				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");
				if (pendingIntent != null)
				{
					// The three zeros are the fill-in intent flags, flag mask and extra flags.
					startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
							new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0));
				}
			}
			catch (RemoteException | IntentSender.SendIntentException e)
			{
				e.printStackTrace();
			}
		}
		else
			Dialogs.DialogMessage("Error",
					"Google Play Service is not available");
	}

	/**
	 * Handles only the purchase result, code 1001, and only when data came back.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data)
	{
		switch (requestCode)
		{
			case 1001:
				if (data != null)
				{
					final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

					// -1 is Activity.RESULT_OK; a cancelled or failed purchase changes nothing.
					if (resultCode == -1)
					{
						try
						{
							// The product id is read from the purchase JSON and mapped to a nation
							// index; an unknown id matches no case, and malformed JSON is only
							// printed.
							final JSONObject object = new JSONObject(purchaseData);
							final String sku = object.getString("productId");

							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									// The unlock is not saved here; the next SaveData writes it as
									// ManOpened_i.
									switch (sku)
									{
										case china_buy_name:
											gameView.man[5].isNotOpened = null;
											break;
										case amazon_buy_name:
											gameView.man[7].isNotOpened = null;
											break;
										case pirate_buy_name:
											gameView.man[6].isNotOpened = null;
											break;
										case viking_buy_name:
											gameView.man[4].isNotOpened = null;
											break;
									}
								}
							}).start();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				break;
		}

	}

	/**
	 * Syncs the locks with the store: it waits for the billing service, relocks all paid nations
	 * and unlocks those the account owns.
	 */
	private void checkAndUnlockBoughItems()
	{
		try
		{
			// Polls every 50 ms until the service binds or the game reaches STATE_STOPPED, in
			// which case nothing is checked.
			while (mService == null && Variables.STATE != Variables.STATE_STOPPED)
			{
				Functions.Sleep(50);
			}

			if (mService != null)
			{
				Bundle ownedItems = mService.getPurchases(3, getPackageName(),
						"inapp", null);
				// Response code 0 means the purchase list was returned; any other code leaves the
				// locks as they were.
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0)
				{
					ArrayList<String> ownedSkus = ownedItems
							.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

					// Every nation from index 4 up is locked first, so a purchase no longer owned
					// loses its unlock.
					for (int i = 4; i < gameView.man.length; i++)
						gameView.man[i].isNotOpened = Textures.bmp_isNotOpened;

					// Each owned product id unlocks its nation; ids that match no nation are
					// skipped.
					for (int i = 0; i < ownedSkus.size(); i++)
					{
						String sku = ownedSkus.get(i);

						switch (sku)
						{
							case china_buy_name:
								gameView.man[5].isNotOpened = null;
								break;
							case amazon_buy_name:
								gameView.man[7].isNotOpened = null;
								break;
							case pirate_buy_name:
								gameView.man[6].isNotOpened = null;
								break;
							case viking_buy_name:
								gameView.man[4].isNotOpened = null;
								break;
						}

					}
				}
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts dp to px using the physical horizontal density over the default 160 dpi: with an
	 * xdpi of 320, 10 dp gives 20 px.
	 */
	public int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
}
