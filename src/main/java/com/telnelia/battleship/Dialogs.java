/*
 * Builds and drives the game's modal dialogs, each kept in one shared static field. CreateDialogs
 * posts one runnable to the UI thread that builds every dialog, styles it and wires its buttons;
 * the handlers reset game flags, send messages on background threads and switch state through
 * MainActivity. ShowDialog, HideDialog, HideDialogs and DialogMessage can be called from any
 * thread because they post their show and hide calls to the UI thread. DismissDialogs dismisses
 * and nulls every field, so CreateDialogs must run again before those dialogs can be shown.
 */
package com.telnelia.battleship;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class Dialogs {

	/**
	 * Every field below is null until the CreateDialogs runnable has run on the UI thread, and
	 * null again after DismissDialogs.
	 */
	static Dialog Dlg_LeavingServer;
	static Dialog Dlg_ConnectingToServer;
	static Dialog Dlg_FindGame;
	static Dialog Dlg_Pause;
	static Dialog Dlg_NoUnPause;
	static Dialog Dlg_Disconnect;
	static Dialog Dlg_DisconnectFromServer;
	/**
	 * Volatile because DialogMessage polls this field from other threads while the UI thread
	 * assigns it, and the write must become visible to the polling thread.
	 */
	static volatile Dialog Dlg_Message;
	static Dialog Dlg_SoundSettings;
	static Dialog Dlg_Surrender;
	static Dialog Dlg_Connecting;
	static Dialog Dlg_Ship;
	
	/**
	 * Shows the shared message dialog with the given title and text; callable from any thread, and
	 * it returns once the show is posted, not once it is on screen.
	 */
	static void DialogMessage(final String title, final String message) {

		// Wait until the dialogs have been created on the UI thread
		while (Dlg_Message == null) {

			Functions.Sleep(50);
		}
		// Snapshot taken so the posted runnable uses the instance that was just seen as non-null,
		// even if the field is reset before it runs.
		final Dialog fDlg_Message = Dlg_Message;

		MainActivity.activity.runOnUiThread(new Runnable() {
			public void run() {
				// This already runs on the UI thread, so runOnUiThread inside HideDialogs executes
				// at once; every dialog, including this one, is hidden before the new text is
				// shown.
				HideDialogs();
				fDlg_Message.setTitle(title);

				TextView messageText = (TextView) fDlg_Message.findViewById(R.id.message);
				messageText.setText(message);
				fDlg_Message.show();
			}
		});
	}

	/**
	 * Resolves the title resource id to text, then uses the String overload, which also waits for
	 * the dialog to exist.
	 */
	static void DialogMessage(int title, String message) {
		DialogMessage(MainActivity.activity.getResources().getString(title), message);
	}

	/**
	 * Same as above, but both title and message are resource ids.
	 */
	static void DialogMessage(int title, int message) {
		DialogMessage(MainActivity.activity.getResources().getString(title), MainActivity.activity.getResources()
				.getString(message));
	}

	/**
	 * All construction is posted to the UI thread, so the fields stay null until that runnable
	 * runs; callers that need a dialog straight away must wait, as DialogMessage does.
	 */
	static void CreateDialogs() {
		MainActivity.activity.runOnUiThread(new Runnable() {
			public void run() {
				// **** Pauza ****
				Dlg_Pause = new Dialog(MainActivity.activity, R.style.Dialog25);
				// Final local copy so the anonymous listener can reach this exact instance; the
				// same pattern is repeated for most dialogs below.
				final Dialog fDlg_Pause = Dlg_Pause;
				Dlg_Pause.setContentView(R.layout.dialog_ok);
				Dlg_Pause.setTitle(R.string.Pause);
				Dlg_Pause.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_Pause.setCancelable(false);
				Button Unpause = (Button) Dlg_Pause.findViewById(R.id.Ok);
				Unpause.setText(R.string.Resume);
				Unpause.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The UnPause message goes out on a new thread so the click handler never
						// waits on the network; the dialog hides at once without waiting for the
						// send.
						new Thread(new Runnable() {
							public void run() {
								MainActivity.SendMessage("UnPause", MainActivity.serverManager.ADDRESS_ENEMY, true);
							}
						}).start();
						fDlg_Pause.hide();
					}

				});

				// **** NoUnpause ****
				Dlg_NoUnPause = new Dialog(MainActivity.activity, R.style.Dialog25);
				final Dialog fDlg_NoUnPause = Dlg_NoUnPause;
				Dlg_NoUnPause.setContentView(R.layout.dialog_yesno);
				Dlg_NoUnPause.setTitle(R.string.OpponentBusy);
				Dlg_NoUnPause.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_NoUnPause.setCancelable(false);
				// In this dialog the Yes button leaves the game and the No button (labelled Wait)
				// returns to the pause dialog.
				Button LeaveGame = (Button) Dlg_NoUnPause.findViewById(R.id.Yes);
				LeaveGame.setText(R.string.LeaveGame);
				LeaveGame.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Both flags are cleared first, whatever the game type; if GAMETYPE
						// matches neither case below, only this reset and the hide happen.
						Variables.game_Paused = false;
						Variables.GameEnded = false;

						switch (Variables.GAMETYPE) {
							case Variables.GAMETYPE_BLUETOOTH:
								new Thread(new Runnable() {
									public void run() {
										// Bluetooth games send Leave with the last argument false,
										// then stop and unregister the Bluetooth manager and go
										// back to the main menu.
										MainActivity.SendMessage("Leave", Message.ADDRESS_BLUETOOTH, false);
									}
								}).start();

								MainActivity.bluetoothManager.stop();
								MainActivity.bluetoothManager.Unregister();
								MainActivity.ChangeState(Variables.STATE_MAINMENU);
								break;

							case Variables.GAMETYPE_SERVER:
								new Thread(new Runnable() {
									public void run() {
										// Server games send Leave with the last argument true and
										// return to the server menu; the server manager itself is
										// not stopped here.
										MainActivity.SendMessage("Leave", Message.ADDRESS_TCP_SERVER, true);
									}
								}).start();
								MainActivity.ChangeState(Variables.STATE_SERVER_MENU);
								break;
						}

						fDlg_NoUnPause.hide();
					}
				});

				// Wait swaps the two dialogs: it hides this one and brings the pause dialog back,
				// whose Resume button can send UnPause again.
				final Button Wait = (Button) Dlg_NoUnPause.findViewById(R.id.No);
				Wait.setText(R.string.Wait);
				Wait.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Dlg_NoUnPause.hide();
						Dlg_Pause.show();
					}
				});

				// **** Disconnect ****
				Dlg_Disconnect = new Dialog(MainActivity.activity, R.style.Dialog25);
				final Dialog fDlg_Disconnect = Dlg_Disconnect;
				Dlg_Disconnect.setContentView(R.layout.dialog_yesno);
				Dlg_Disconnect.setTitle(R.string.Disconnect);
				Dlg_Disconnect.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_Disconnect.setCancelable(false);
				// Both branches below also zero the game timer, stop its ticking and hide the
				// Timer view before the state changes.
				Button Yes = (Button) Dlg_Disconnect.findViewById(R.id.Yes);
				Yes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						switch (Variables.GAMETYPE) {
							case Variables.GAMETYPE_BLUETOOTH:
								new Thread(new Runnable() {
									public void run() {
										MainActivity.SendMessage("Leave", Message.ADDRESS_BLUETOOTH, false);
									}
								}).start();

								MainActivity.gameView.Timer = 0;
								MainActivity.gameView.TimerTick = false;
								MainActivity.activity.findViewById(R.id.Timer).setVisibility(View.GONE);
								MainActivity.bluetoothManager.stop();
								MainActivity.bluetoothManager.Unregister();
								MainActivity.ChangeState(Variables.STATE_MAINMENU);
								break;

							// Unlike the Bluetooth case, the server case does not stop any
							// manager; it only sends Leave and switches to the server menu.
							case Variables.GAMETYPE_SERVER:
								MainActivity.gameView.Timer = 0;
								MainActivity.gameView.TimerTick = false;
								MainActivity.activity.findViewById(R.id.Timer).setVisibility(View.GONE);
								new Thread(new Runnable() {
									public void run() {
										MainActivity.SendMessage("Leave", Message.ADDRESS_TCP_SERVER, true);
									}
								}).start();
								MainActivity.ChangeState(Variables.STATE_SERVER_MENU);
								break;
						}

						// Pause is cleared after the switch, so it is reset for every game type.
						Variables.game_Paused = false;
						fDlg_Disconnect.hide();
					}

				});
				Button No = (Button) Dlg_Disconnect.findViewById(R.id.No);
				No.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Dlg_Disconnect.hide();
					}
				});

				// **** Disconnect from server ****
				Dlg_DisconnectFromServer = new Dialog(MainActivity.activity, R.style.Dialog25);
				final Dialog fDlg_DisconnectFromServer = Dlg_DisconnectFromServer;
				Dlg_DisconnectFromServer.setContentView(R.layout.dialog_yesno);
				Dlg_DisconnectFromServer.setTitle(R.string.DisconnectFromServer);
				Dlg_DisconnectFromServer.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_DisconnectFromServer.setCancelable(false);
				// Leaves the server entirely, not just the current game; the two Disconnect sends
				// run one after the other on the same background thread.
				Dlg_DisconnectFromServer.findViewById(R.id.Yes).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new Thread(new Runnable() {
							public void run() {
								MainActivity.SendMessage("Disconnect", Message.ADDRESS_TCP_SERVER, false);
								MainActivity.SendMessage("Disconnect", Message.ADDRESS_TCP_SERVER, false);
							}
						}).start();

						MainActivity.gameView.Timer = 0;
						MainActivity.gameView.TimerTick = false;

						// A separate thread is needed because of the 2000 ms Sleep: Quiting is set
						// first, the leaving dialog shows for that time, then the server manager
						// is stopped and the main menu opened.
						new Thread(new Runnable() {
							public void run() {
								MainActivity.serverManager.Quiting = true;
								ShowDialog(Dlg_LeavingServer);
								Functions.Sleep(2000);
								HideDialog(Dlg_LeavingServer);
								MainActivity.serverManager.Stop();
								MainActivity.ChangeState(Variables.STATE_MAINMENU);
							}
						}).start();

						Variables.game_Paused = false;

						// This dialog is dismissed rather than hidden; the field still refers to
						// it.
						fDlg_DisconnectFromServer.dismiss();

					}
				});
				Dlg_DisconnectFromServer.findViewById(R.id.No).setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						fDlg_DisconnectFromServer.dismiss();

					}
				});

				// **** Wiadomosc ****
				Dlg_Message = new Dialog(MainActivity.activity, R.style.Dialog25);
				final Dialog fDlg_Message = Dlg_Message;
				Dlg_Message.setContentView(R.layout.dialog_message);
				Dlg_Message.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_Message.setCancelable(false);
				Button Ok = (Button) Dlg_Message.findViewById(R.id.Ok);
				Ok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						fDlg_Message.hide();
					}
				});

				// **** Sound Settings ****

				Dlg_SoundSettings = new Dialog(MainActivity.activity, R.style.Dialog25);
				final Dialog fDlg_SoundSettings = Dlg_SoundSettings;
				Dlg_SoundSettings.setContentView(R.layout.dialog_settings);
				Dlg_SoundSettings.setTitle(R.string.Sound);
				Dlg_SoundSettings.getWindow().setBackgroundDrawableResource(R.drawable.ramka);

				// The three boxes share state: Option_X flags say whether a sound is in effect,
				// Option_EnabledX flags keep the user's choice for each sound.
				final CheckBox GameSounds = (CheckBox) Dlg_SoundSettings.findViewById(R.id.EnableSounds);
				final CheckBox EnemySounds = (CheckBox) Dlg_SoundSettings.findViewById(R.id.EnemySounds);
				final CheckBox BackSounds = (CheckBox) Dlg_SoundSettings.findViewById(R.id.BackSounds);

				GameSounds.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// The toggle follows Option_EnabledGameSounds, not the checkbox state, so
						// the flag and the box must stay in step.
						if (Variables.Option_EnabledGameSounds) {
							Variables.Option_GameSounds = false;
							Variables.Option_EnabledGameSounds = false;

							// Turning game sounds off clears the effective enemy and background
							// flags and disables both boxes, but leaves their Enabled flags
							// untouched so they can be restored later.
							Variables.Option_EnemySounds = false;
							EnemySounds.setChecked(false);

							Variables.Option_BackSounds = false;
							BackSounds.setChecked(false);

							EnemySounds.setEnabled(false);
							BackSounds.setEnabled(false);

							if (MainActivity.soundManager.player != null)
								MainActivity.soundManager.player.pause();

						} else {
							Variables.Option_GameSounds = true;
							Variables.Option_EnabledGameSounds = true;

							EnemySounds.setEnabled(true);
							BackSounds.setEnabled(true);

							// Restore example: if Option_EnabledBackSounds stayed true while game
							// sounds were off, switching game sounds on sets Option_BackSounds
							// true, checks the box and restarts the player.
							if (Variables.Option_EnabledEnemySounds) {
								Variables.Option_EnemySounds = true;
								EnemySounds.setChecked(true);
							}

							if (Variables.Option_EnabledBackSounds) {
								Variables.Option_BackSounds = true;
								BackSounds.setChecked(true);
								if (MainActivity.soundManager.player != null)
									MainActivity.soundManager.player.start();
							}

						}

					}
				});

				EnemySounds.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Enemy sounds flip both flags together, so here the effective flag and
						// the user's choice always match.
						if (Variables.Option_EnabledEnemySounds) {
							Variables.Option_EnemySounds = false;
							Variables.Option_EnabledEnemySounds = false;
						} else {
							Variables.Option_EnemySounds = true;
							Variables.Option_EnabledEnemySounds = true;
						}

					}
				});
				BackSounds.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						if (Variables.Option_EnabledBackSounds) {
							Variables.Option_BackSounds = false;
							Variables.Option_EnabledBackSounds = false;

							// The player may be null, so pause and start are guarded; background
							// sound only affects the player when one exists.
							if (MainActivity.soundManager.player != null)
								MainActivity.soundManager.player.pause();
						} else {
							Variables.Option_BackSounds = true;
							Variables.Option_EnabledBackSounds = true;

							if (MainActivity.soundManager.player != null)
								MainActivity.soundManager.player.start();
						}

					}
				});

				// A box starts checked only when both its effective and its Enabled flag are true;
				// otherwise it keeps the layout's initial state, since nothing here unchecks it.
				if (Variables.Option_GameSounds && Variables.Option_EnabledGameSounds) {
					GameSounds.setChecked(true);
				}

				if (Variables.Option_EnemySounds && Variables.Option_EnabledEnemySounds)
					EnemySounds.setChecked(true);
				if (Variables.Option_BackSounds && Variables.Option_EnabledBackSounds)
					BackSounds.setChecked(true);

				// Apply only hides the dialog; hiding does not fire the cancel listener below, so
				// Apply does not reach SaveData through it.
				Button Apply = (Button) Dlg_SoundSettings.findViewById(R.id.Apply);
				Apply.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						fDlg_SoundSettings.hide();
					}
				});

				// This dialog is left cancelable, so a back press or outside touch cancels it and
				// triggers SaveData.
				fDlg_SoundSettings.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						MainActivity.SaveData();
					}
				});

				// *** Surrender ****

				Dlg_Surrender = new Dialog(MainActivity.activity, R.style.Dialog25);
				final Dialog fDlg_Surrender = Dlg_Surrender;
				Dlg_Surrender.setContentView(R.layout.dialog_yesno);
				Dlg_Surrender.setTitle(R.string.Surrender);
				Dlg_Surrender.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_Surrender.setCancelable(false);

				final Button SurYes = (Button) Dlg_Surrender.findViewById(R.id.Yes);
				SurYes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The dialog is dismissed before the work starts, because the thread below
						// sleeps and must not run on the UI thread.
						Dlg_Surrender.dismiss();
						new Thread(new Runnable() {
							public void run() {
								// The game is marked over and Busy is set before anything else,
								// and the enemy nation is copied for use after the game.
								Variables.Game_EnemyNation_afterGame = Variables.Game_EnemyNation;
								Variables.GameStarted = false;
								Variables.GameEnded = true;

								Variables.Busy = true;
								MainActivity.gameView.TimerTick = false;
								MainActivity.serverManager.EndOfConnectionReceived = false;

								// A nested thread sends EndGame_T, so this thread does not wait
								// for the send before going on.
								new Thread(new Runnable() {
									public void run() {
										MainActivity.SendMessage("EndGame_T", MainActivity.serverManager.ADDRESS_ENEMY,
												true);
									}
								}).start();
								// The message view must be changed on the UI thread, so the change
								// is posted there.
								MainActivity.activity.runOnUiThread(new Runnable() {
									public void run() {
										MainActivity.txt_Message.setVisibility(View.GONE);
									}
								});

								MainActivity.gameView.SendAllShipsInfo();

								MainActivity.soundManager.playSound(SoundManager.SOUND_KOLOKOL, 0);

								// Surrendering counts as a loss: the player is marked as not
								// having won and the enemy score goes up by one.
								Variables.Game_PlayerWon = false;
								Variables.Game_EnemyScore++;

								// Sets WaitTime to 5000 and polls every 50 ms; the loop ends when
								// WaitTime drops to 0 or below or when Textures.Loaded turns
								// false, and nothing inside the loop changes WaitTime.
								MainActivity.gameView.WaitTime = 5000;
								while (MainActivity.gameView.WaitTime > 0 && Textures.Loaded) {
									Functions.Sleep(50);
								}

								// The after-game screen opens only if textures are still loaded
								// and neither nation is -1; otherwise the state stays unchanged
								// and Busy stays true.
								if (Textures.Loaded && Variables.Game_PlayerNation != -1
										&& Variables.Game_EnemyNation != -1) {
									MainActivity.ChangeState(Variables.STATE_AFTERGAME);
									Variables.Game_PlayerTurn = false;
									Variables.Busy = false;
								}
							}
						}).start();
					}
				});

				final Button SurNo = (Button) Dlg_Surrender.findViewById(R.id.No);
				SurNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						fDlg_Surrender.dismiss();
					}
				});

				// *** Connecting ****

				Dlg_Connecting = new Dialog(MainActivity.activity, R.style.Dialog25);
				final Dialog fDlg_Connecting = Dlg_Connecting;
				Dlg_Connecting.setContentView(R.layout.dialog_ok);
				Dlg_Connecting.setTitle(R.string.Connecting);
				Dlg_Connecting.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_Connecting.setCancelable(false);

				// The dialog_ok button is relabelled Cancel; it stops the Bluetooth manager and
				// hides this dialog.
				final Button Cancel = (Button) Dlg_Connecting.findViewById(R.id.Ok);
				Cancel.setText(R.string.Cancel);
				Cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MainActivity.bluetoothManager.stop();
						Dialogs.HideDialog(fDlg_Connecting);
					}
				});

				// *** ConnectingToServer ****

				Dlg_ConnectingToServer = new Dialog(MainActivity.activity, R.style.Dialog25);
				final Dialog fDlg_ConnectingToServer = Dlg_ConnectingToServer;
				Dlg_ConnectingToServer.setContentView(R.layout.dialog_ok);
				Dlg_ConnectingToServer.setTitle(R.string.Connecting);
				Dlg_ConnectingToServer.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_ConnectingToServer.setCancelable(false);

				final Button Cancel2 = (Button) Dlg_ConnectingToServer.findViewById(R.id.Ok);
				Cancel2.setText(R.string.Cancel);
				Cancel2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						new Thread(new Runnable() {
							public void run() {
								MainActivity.SendMessage("Disconnect", Message.ADDRESS_TCP_SERVER, false);
							}
						}).start();

						// Cancelling a server connection resets the server manager: state goes
						// back to STATE_NONE and all three message collections are emptied.
						MainActivity.serverManager.STATE = ServerManager.STATE_NONE;
						// Each clear holds that collection's own monitor, so code that
						// synchronizes on the same object will not see it partly cleared.
						synchronized (MainActivity.serverManager.lastCommands) {
							MainActivity.serverManager.lastCommands.clear();
						}
						synchronized (MainActivity.serverManager.notSendMessagesToClient) {
							MainActivity.serverManager.notSendMessagesToClient.clear();
						}
						synchronized (MainActivity.serverManager.notSendMessagesToServer) {
							MainActivity.serverManager.notSendMessagesToServer.clear();
						}

						// ConnectTimeout is set back to 20000 before the manager is stopped.
						MainActivity.serverManager.ConnectTimeout = 20000;

						Dialogs.HideDialog(fDlg_ConnectingToServer);

						MainActivity.ChangeState(Variables.STATE_MAINMENU);
						MainActivity.serverManager.Stop();
					}
				});

				// *** LeavingServer ****
				Dlg_LeavingServer = new Dialog(MainActivity.activity, R.style.Dialog25);
				// This dialog has no button and is not cancelable; it closes only through
				// HideDialog, as in the server disconnect flow, and with its message view gone
				// only the title shows.
				Dlg_LeavingServer.setContentView(R.layout.dialog_message_no_button);
				Dlg_LeavingServer.setTitle(R.string.Leaving);
				Dlg_LeavingServer.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_LeavingServer.setCancelable(false);
				Dlg_LeavingServer.findViewById(R.id.message).setVisibility(View.GONE);

				// *** FindGame ****

				Dlg_FindGame = new Dialog(MainActivity.activity, R.style.Dialog25);
				final Dialog fDlg_FindGame = Dlg_FindGame;
				Dlg_FindGame.setContentView(R.layout.dialog_ok);
				Dlg_FindGame.setTitle(R.string.Connecting);
				Dlg_FindGame.getWindow().setBackgroundDrawableResource(R.drawable.ramka);
				Dlg_FindGame.setCancelable(false);

				final Button CancelSearch = (Button) Dlg_FindGame.findViewById(R.id.Ok);
				CancelSearch.setText(R.string.Cancel);
				CancelSearch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Cancelling the search resets myRandom to -1, clears ConnectingToEnemy
						// and LeftGame, and moves the server game type back to in-menu.
						MainActivity.serverManager.myRandom = -1;
						MainActivity.serverManager.ConnectingToEnemy = false;
						Variables.LeftGame = false;
						MainActivity.serverManager.ChangeServerGametype(Variables.SERVERGAMETYPE_INMENU, false);

						fDlg_FindGame.dismiss();
					}
				});

				// *** Ship ****

				Dlg_Ship = new Dialog(MainActivity.activity, R.style.Dialog25);
				// requestWindowFeature has to come before setContentView, or Android throws.
				Dlg_Ship.requestWindowFeature(Window.FEATURE_NO_TITLE);
				Dlg_Ship.setContentView(R.layout.dialog_ship);
				Dlg_Ship.getWindow().setBackgroundDrawableResource(R.drawable.ramka_white);
				// This dialog stays cancelable; cancelling it clears the image so the shown bitmap
				// is no longer held by the view.
				Dlg_Ship.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						((ImageView) Dlg_Ship.findViewById(R.id.image)).setImageBitmap(null);
					}
				});

			}
		});
	}

	/**
	 * Calls dismiss directly on the calling thread and nulls each field; afterwards ShowDialog
	 * ignores these dialogs and DialogMessage waits until CreateDialogs runs again.
	 */
	static void DismissDialogs() {

		if (Dlg_Disconnect != null) {
			Dlg_Disconnect.dismiss();
			Dlg_Disconnect = null;
		}

		if (Dlg_DisconnectFromServer != null) {
			Dlg_DisconnectFromServer.dismiss();
			Dlg_DisconnectFromServer = null;
		}

		if (Dlg_Message != null) {
			Dlg_Message.dismiss();
			Dlg_Message = null;
		}

		if (Dlg_NoUnPause != null) {
			Dlg_NoUnPause.dismiss();
			Dlg_NoUnPause = null;
		}

		if (Dlg_Pause != null) {
			Dlg_Pause.dismiss();
			Dlg_Pause = null;
		}

		if (Dlg_SoundSettings != null) {
			Dlg_SoundSettings.dismiss();
			Dlg_SoundSettings = null;
		}

		if (Dlg_Surrender != null) {
			Dlg_Surrender.dismiss();
			Dlg_Surrender = null;
		}
		if (Dlg_Connecting != null) {
			Dlg_Connecting.dismiss();
			Dlg_Connecting = null;
		}
		if (Dlg_FindGame != null) {
			Dlg_FindGame.dismiss();
			Dlg_FindGame = null;
		}
		if (Dlg_ConnectingToServer != null) {
			Dlg_ConnectingToServer.dismiss();
			Dlg_ConnectingToServer = null;
		}
		if (Dlg_LeavingServer != null) {
			Dlg_LeavingServer.dismiss();
			Dlg_LeavingServer = null;
		}
		if (Dlg_Ship != null) {
			Dlg_Ship.dismiss();
			Dlg_Ship = null;
		}

	}

	/**
	 * The null checks let this run before CreateDialogs has finished or after DismissDialogs; hide
	 * keeps each instance so it can be shown again.
	 */
	static void HideDialogs() {
		MainActivity.activity.runOnUiThread(new Runnable() {
			public void run() {

				if (Dlg_Disconnect != null)
					Dlg_Disconnect.hide();
				if (Dlg_DisconnectFromServer != null)
					Dlg_DisconnectFromServer.hide();
				if (Dlg_Message != null)
					Dlg_Message.hide();
				if (Dlg_NoUnPause != null)
					Dlg_NoUnPause.hide();
				if (Dlg_Pause != null)
					Dlg_Pause.hide();
				if (Dlg_SoundSettings != null)
					Dlg_SoundSettings.hide();
				if (Dlg_Surrender != null)
					Dlg_Surrender.hide();
				if (Dlg_Connecting != null)
					Dlg_Connecting.hide();
				if (Dlg_FindGame != null)
					Dlg_FindGame.hide();
				if (Dlg_ConnectingToServer != null)
					Dlg_ConnectingToServer.hide();
				if (Dlg_LeavingServer != null)
					Dlg_LeavingServer.hide();
				if (Dlg_Ship != null)
					Dlg_Ship.hide();
			}
		});
	}

	/**
	 * Two runnables are posted in order, so the hide-all runs before the show; when the first runs
	 * on the UI thread, the nested HideDialogs executes at once.
	 */
	static void ShowDialog(final Dialog dialog) {

		MainActivity.activity.runOnUiThread(new Runnable() {
			public void run() {
				HideDialogs();
			}
		});
		// Variables.Stopping is read when ShowDialog is called, not when the show runs; a null
		// dialog only has the others hidden.
		if (dialog != null && !Variables.Stopping)
			MainActivity.activity.runOnUiThread(new Runnable() {
				public void run() {
					dialog.show();
				}
			});
	}

	/**
	 * A null dialog is ignored; otherwise the hide is posted to the UI thread and the instance is
	 * kept for a later ShowDialog.
	 */
	static void HideDialog(final Dialog dialog) {
		if (dialog != null)
			MainActivity.activity.runOnUiThread(new Runnable() {
				public void run() {
					dialog.hide();
				}
			});
	}

}
