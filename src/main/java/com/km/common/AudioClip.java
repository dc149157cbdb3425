/*
 * Wraps one MediaPlayer built from a raw resource and keeps a playing flag, so play and pause do
 * nothing when they would not change state. Loop mode restarts the clip from the completion
 * listener. When a clip completes or is paused while Player.danceMusicEnding is set, the flag is
 * cleared and Player.lastDancePlay is stamped.
 */
package com.km.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.km.life.realtalkingcheetah.Player;

public class AudioClip {
	private static final String TAG = "KM";
    private MediaPlayer mediaPlayer;
    private boolean playing = false;
    private boolean loop = false;

	public AudioClip(Context ctx, int fileID){

		mediaPlayer = MediaPlayer.create(ctx, fileID);
		mediaPlayer.setVolume(1000.0f, 1000f); 
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (Player.danceMusicEnding) {
					Player.danceMusicEnding = false;
					Player.lastDancePlay = System.currentTimeMillis();
				}
				// Outside loop mode a finished clip is marked not playing, so the next play call
				// starts it again.
				playing = loop;
				if (loop) 
					mp.start();
			}
		});
	}

	public synchronized void play(){
		if (!playing && mediaPlayer != null) {
			playing = true;
			mediaPlayer.start();
		}
	}

	public synchronized void pause(){
		if (playing && mediaPlayer != null) {
			playing = false;
			mediaPlayer.pause();
		}				
		// a paused clip reaches no completion, so the dance music ends here
		if (Player.danceMusicEnding) {
			Player.danceMusicEnding = false;
			Player.lastDancePlay = System.currentTimeMillis();
		}
	}

	public synchronized void stop(){
		try {
			loop = false;
			if (playing) {
				playing = false;
				// Pausing instead of stopping keeps the MediaPlayer startable by play or loop
				// without preparing it again.
				mediaPlayer.pause();
			}
		} catch (Exception e) {
			Log.v(TAG, "Audio Stop failed", e);
		}
	}
	
	public synchronized void loop(){
		loop = true;
		playing = true;
		mediaPlayer.start();
	}
	
	public void release(){
		if (mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
