/*
 * Plays short effects through a SoundPool keyed by the SOUND_ constants and loops a sea background
 * track with a MediaPlayer. Option flags in Variables decide whether either plays. LoadSounds must
 * run before playSound, which uses the pool and the map it creates.
 */
package com.telnelia.battleship;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;

public class SoundManager {

	/**
	 * Keys into soundsMap, passed as the sound argument of playSound.
	 */
	static int SOUND_BOOM = 1, SOUND_FIRE = 2, SOUND_WIN = 3, SOUND_LOSE = 4, SOUND_BATTLE_START = 5, SOUND_TITLE = 6, SOUND_KOLOKOL = 7;
	
	public SoundPool soundPool;
	public SparseIntArray soundsMap;
	public MediaPlayer player;
	Activity context;
	
	public SoundManager(Activity act)
	{
		context = act;
	}
	/**
	 * Matches the music stream's current volume, so 6 of 15 plays at 0.4 on both channels. loop
	 * goes straight to SoundPool, where 0 plays once and -1 repeats until stopped. A key never put
	 * in soundsMap reads as 0.
	 */
	public void playSound(int sound, int loop){
		if (Variables.Option_GameSounds) {
			AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			  float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			  float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			  float volume = streamVolumeCurrent / streamVolumeMax;
			soundPool.play(soundsMap.get(sound), volume, volume, 1, loop, 1f);
		}
	}

	public void LoadSounds()
	{
		try
		{			
			// SoundPool loads asynchronously, so a sound played before its load finishes may be
			// silent.
			soundPool = new SoundPool(Config.SOUND_MAXSTREAMS, AudioManager.STREAM_MUSIC, 100);
			soundsMap = new SparseIntArray();
			
			soundsMap.put(SOUND_BOOM, soundPool.load(context,
					R.raw.fire_ring_vzryv, 1));
			soundsMap.put(SOUND_FIRE, soundPool.load(context, R.raw.fire, 1));

			soundsMap.put(SOUND_WIN, soundPool.load(context, R.raw.gorn_win, 1));
			soundsMap.put(SOUND_LOSE,
					soundPool.load(context, R.raw.gorn_lose, 1));
			soundsMap.put(SOUND_BATTLE_START,
					soundPool.load(context, R.raw.gorn_battle, 1));
			soundsMap.put(SOUND_TITLE,
					soundPool.load(context, R.raw.gorn_title, 1));
			soundsMap.put(SOUND_KOLOKOL,
					soundPool.load(context, R.raw.kolokol_korablya, 1));
			
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

	public void LoadMediaPlayer()
	{
		// Releasing the previous player lets this method run again without the old player still
		// holding its resources.
		if(player!=null)
			player.release();
		player = null;
		try
		{
			
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.sea);
			player = new MediaPlayer();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback starts only after asynchronous preparation, and only when both the
					// background and the game sound options are on.
					player.setLooping(true);
					if (Variables.Option_BackSounds && Variables.Option_GameSounds && Variables.Option_BackSounds)
						player.start();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(Variables.AppName, "MediaPlayer error - " + what + " " + extra);
				return false;
				}
			});
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The descriptor may be closed once setDataSource has returned.
			afd.close();
			player.prepareAsync();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
}
