/*
 * Runs one screen where a character image reacts to touch, shaking and voice. Timer tasks advance
 * a shared frame index (currentBottom) and post to a main-thread Handler, which picks the image by
 * a fixed priority of flags. After onStart loads the bitmaps in the background, a Recorder task
 * listens on the microphone and records speech to a cache file. It then hands the file to a
 * RecordPlayer task that replays it at double rate. onStop clears the run flags, cancels the
 * timers and recycles the bitmaps, which onStart reloads.
 */
package com.km.life.realtalkingcheetah;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.common.AudioClip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Player extends Activity implements SensorEventListener {

	/**
	 * Compared against the force computed in onSensorChanged: a change of 10 in the summed axes
	 * over 100 ms gives 10 / 100 * 10000 = 1000, which starts a dance.
	 */
	private static final int FORCE_THRESHOLD = 900;
	private static final String TAG = "KM";
    /**
     * Static flags shared by the UI thread, the timer threads, the audio tasks and AudioClip; each
     * loop checks them before acting.
     */
    public static boolean talkingActive = false;
	public static boolean talkingDone = false;

	public static boolean hurtActive = false;
	public static boolean danceActive = false;
	public static boolean boredActive = false;
	
	/**
	 * Stamped when the dance music ends; Recorder skips listening for one second after this time.
	 */
	public static long lastDancePlay = System.currentTimeMillis();
	/**
	 * Set when DanceThread ends a dance and cleared by AudioClip on pause or completion; while it
	 * is set, Recorder keeps sleeping.
	 */
	public static boolean danceMusicEnding = false;
	
	Timer soundPoler;

	Timer talkingTiming;

	int boredCurrent = 0;
	
	ImageView bottomImgView;
	AudioClip ouch;
	AudioClip dance;
	
	
    Bitmap normal;
    Bitmap[] talkingBMP;
    Bitmap[] hurtBMP;
    Bitmap[] danceBMP;
    Bitmap listeningBMP;
    Bitmap loadingImg;
    
    /**
     * Cleared in onStop; RecordPlayer stops feeding audio once it goes false.
     */
    boolean on = true;
    /**
     * Set in onStart so that the first handler message after loading makes the view visible and
     * shows the idle frame.
     */
    boolean firstTime = false;
	
	int[] talkingAnimation = {R.drawable.talking1, R.drawable.talking2, R.drawable.talking3, R.drawable.talking4};
	int[] hurtAnimation = {R.drawable.hurt1, R.drawable.hurt2};
	int[] danceAnimation = {R.drawable.dance1, R.drawable.dance2, R.drawable.dance3, R.drawable.dance4};
	
	/**
	 * Baseline microphone level in dB; 0 means not yet calibrated, and Recorder measures it while
	 * listening.
	 */
	int minimumSound = 0;
	/**
	 * True until ImageLoaderTask has decoded every bitmap; the handler and the touch listener do
	 * nothing while it is set.
	 */
	boolean loading = true;
	
	/**
	 * Index into whichever animation is active; each timer task advances and wraps it, and the
	 * handler reads it to pick the frame.
	 */
	int currentBottom = 0;
	/**
	 * Counts full passes through the dance frames; DanceThread ends the dance after nine.
	 */
	int danceTimes = 0;
	
	/**
	 * True while Recorder is writing microphone samples to recordingFile; the handler then shows
	 * the listening image.
	 */
	boolean recording = false;
	/**
	 * Asks the handler to show the idle frame once; the handler clears it after doing so.
	 */
	boolean reset = false;
	
	private long lastActive = System.currentTimeMillis();
	/**
	 * Stamped when RecordPlayer finishes; Recorder waits one second after it before listening
	 * again.
	 */
	private long lastSoundPlay = System.currentTimeMillis();
	Handler handler = null;

	private SensorManager sensorManager;
	private float current_x, current_y, current_z;
	/**
	 * Starts at -1 so the first sensor event passes the 100 ms gate.
	 */
	private long lastUpdate = -1;
	private long currentTime = -1;
	private float currenForce;
	private final int DATA_X = SensorManager.DATA_X;
	private final int DATA_Y = SensorManager.DATA_Y;
	private final int DATA_Z = SensorManager.DATA_Z;
	private float last_x;
	private float last_y;
	private float last_z;
	
	private Sensor sensor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		
		this.bottomImgView = findViewById(R.id.bottomRightView);

		
		// The recording lives in the app cache, and neither Recorder nor RecordPlayer can work
		// without this file, so failure aborts the screen.
		try {
			recordingFile = File.createTempFile("recording", ".pcm",
					getCacheDir());
		} catch (IOException e) {
			
			throw new RuntimeException("Couldn't create file on SD card", e);
		}
		
		// Created on the main thread, so messages from the timer and background threads are
		// handled there, where the view may be changed.
		handler = new Handler() {
		    public void handleMessage(Message m) {
		    	if (firstTime) {
		    		if (bottomImgView.getVisibility() != View.VISIBLE)
		    			bottomImgView.setVisibility(View.VISIBLE);
		    		
		    		bottomImgView.setImageBitmap(normal);
			    	bottomImgView.invalidate();

		    		firstTime = false;
		    	}

		    	if (!loading){

		    		Log.i(TAG,  "currentBottom =" + currentBottom +  ", talkingActive=" + talkingActive + ", hurtActive=" + hurtActive + ", danceActive= " + danceActive  + " ,boredActive=" + boredActive + " ,recording=" + recording + ", reset=" + reset);

		    	
			    	try {
				    	// Talking beats listening, then hurt, then dance; reset is applied only
				    	// when none of them is active.
				    	if (talkingActive) {
					    	bottomImgView.setImageBitmap(talkingBMP[currentBottom]);
					    	bottomImgView.invalidate();
				    	} else if (recording){
					    	bottomImgView.setImageBitmap(listeningBMP);
					    	bottomImgView.invalidate();
				    	} else if (hurtActive){
					    	bottomImgView.setImageBitmap(hurtBMP[currentBottom]);
					    	bottomImgView.invalidate();
				    	} else if (danceActive){
					    	bottomImgView.setImageBitmap(danceBMP[currentBottom]);
					    	bottomImgView.invalidate();
				    	} else if (reset){
				    		bottomImgView.setImageBitmap(normal);
				    		bottomImgView.invalidate();
				    		reset = false;
				    	}
			    	} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
		    }
	    };
	    
	    bottomImgView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A tap hurts the character only when it is idle and loaded; the touch is then
				// consumed and ouch plays.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					if (!talkingActive && !danceActive && !recording && !loading){
						boredActive = false;
						hurtActive = true;
						currentBottom = 0;
						
						Log.i(TAG,  "Height =" + bottomImgView.getHeight() + " Y=" + event.getY());
						Timer timer = new Timer();
						// Each tap gets its own timer that fires at once and then every 350 ms;
						// HurtThread cancels its task after the last hurt frame.
						timer.schedule(new HurtThread(), new Date(), 350);
						try {
							ouch.play();
						} catch (Exception e) {}
						
						return true;
					} 
				} 
				return false;
			}
		});
		
	    // Errors here are only logged, and the field stays null.
	    try {
			dance = getAudioClip(R.raw.dance);
	    } catch (Throwable e){
	    	 Log.i(TAG, "Error Creating Sounds", e);
	    }
		
	    try {
			ouch = getAudioClip(R.raw.ouch);
	    } catch (Throwable e){
	    	 Log.i(TAG, "Error Creating Sounds", e);
	    }
	    
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	
		// The first accelerometer is used; with none, sensor stays null and onStart registers no
		// listener.
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			sensor = sensors.get(0);
		}
		
		//Google Analytics
		Tracker t = ((ApplicationController)this.getApplication()).getTracker();
	    t.setScreenName("Player");
	    t.send(new HitBuilders.AppViewBuilder().build());
	    // Show ad if ad was received successfully
	    if (AdMobManager.isReady(getApplication()))
	    	AdMobManager.show();
	}
	
	protected AudioClip getAudioClip(int id){
		return new AudioClip(this, id);
	}

	/**
	 * Resets the loading and first-frame state and starts the talking and dance tasks on one Timer
	 * at 250 ms each. It then reloads the bitmaps that onStop recycled; listening begins only
	 * after loading ends.
	 */
	@Override
	public void onStart(){
		super.onStart();
		firstTime = true;
		loading = true;
		on = true;
		talkingTiming = new Timer();
		talkingTiming.schedule(new TalkingThread(), new Date(), 250);
		talkingTiming.schedule(new DanceThread(), new Date(), 250);
		
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		
		currentBottom = 0;
		ImageLoaderTask task = new ImageLoaderTask();
		task.execute();
	}
	

	/**
	 * Clearing on and running ends the playback and recording loops. Each cleanup step is wrapped
	 * so one failure does not skip the rest, and the bitmaps are recycled because onStart decodes
	 * them again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		on = false;
		running = false;
		
		try { talkingTiming.cancel(); } catch (Throwable e){}
		
		try { soundPoler.cancel(); } catch (Throwable e){}
		
		try { sensorManager.unregisterListener(this); } catch (Throwable e){}
		
    	try { dance.pause(); } catch (Throwable e){}
    	
		try { dance.stop(); } catch (Throwable e){}
    	
		try {
	    	bottomImgView.setVisibility(View.GONE);
		} catch (Throwable e){}
		
		normal = null;
		
 
		try {
			for (int i = 0 ; i < talkingBMP.length ; i++ ){
				talkingBMP[i].recycle();
				talkingBMP[i] = null; 
			}
		} catch (Throwable e){}
		
		try {
			for (int i = 0 ; i < hurtBMP.length ; i++ ){
				hurtBMP[i].recycle();
				hurtBMP[i] = null; 
			}
		} catch (Throwable e){}
		
		try {
			for (int i = 0 ; i < danceBMP.length ; i++ ){
				danceBMP[i].recycle();
				danceBMP[i] = null; 
			}
		} catch (Throwable e){}
		try {
			listeningBMP.recycle();
			listeningBMP = null; 
		} catch (Exception e) {}
    }

	@Override
	public void onSensorChanged(SensorEvent event) {	  
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (event.values.length >= 3) {
				// Shakes count only while the character is idle.
				if (!talkingActive && !hurtActive && !recording && !danceActive){
					currentTime = System.currentTimeMillis();
					// only allow one update every 100ms.
					if ((currentTime - lastUpdate) > 100) {
						// diffTime is over 100 here, so the division below is never by zero.
						long diffTime = (currentTime - lastUpdate);
						lastUpdate = currentTime;
			
						current_x = event.values[DATA_X];
						current_y = event.values[DATA_Y];
						current_z = event.values[DATA_Z];
						// Uses the change in the sum of the three axes rather than each axis, as a
						// per-ms rate times 10000.
						currenForce = Math.abs(current_x + current_y + current_z - last_x - last_y - last_z) / diffTime * 10000;
						if(currenForce > FORCE_THRESHOLD){
							boredActive = false;
							currentBottom = 0;
							danceActive = true;
							// loop sets the clip's playing flag and restarts it on each completion
							// until DanceThread stops it.
							dance.loop();
						}
						last_x = current_x;
						last_y = current_y;
						last_z = current_z;
					}
				}
			}
		}
	}
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * Runs every 250 ms; with four frames a pass lasts about one second, so nine passes make a
	 * dance of about nine seconds.
	 */
	private class DanceThread extends TimerTask {
		@Override
		public void run() {
			if (danceActive){
				lastActive = System.currentTimeMillis();
				currentBottom++;
	    		if (currentBottom == danceAnimation.length){
	    			currentBottom = 0;
	    			danceTimes++;
	    		}
	    		
	    		if (danceTimes >= 9) {
	    			danceActive = false;
	    			danceTimes = 0;
	    			// Set before pausing so that AudioClip.pause clears it and stamps
	    			// lastDancePlay, which starts Recorder's one-second quiet period.
	    			danceMusicEnding = true;
	    			try { dance.pause(); } catch (Throwable e){}
	    			try { dance.stop(); } catch (Throwable e){}
	    			reset = true;
	    		}
	    		handler.sendMessage(handler.obtainMessage());
    		}
		}
	}

	/**
	 * Runs every 250 ms. After playback it shows the idle frame once, and it resets a stale frame
	 * index when nothing is active. It also refreshes the listening image while recording and
	 * cycles the four talking frames during playback.
	 */
	private class TalkingThread extends TimerTask {
		@Override
		public void run() {
			if (talkingDone) {

				talkingDone = false;
				reset = true;
				handler.sendMessage(handler.obtainMessage());
			} else if (!talkingActive && !hurtActive && !danceActive && !recording && !boredActive && currentBottom != 0){
				
	    		Log.e(TAG, "reset in talking=");
				currentBottom = 0;
				handler.sendMessage(handler.obtainMessage());
				
	    	} else if (!talkingActive) {
	    		
				if (!hurtActive && !danceActive && !recording && !boredActive ){
					if (currentBottom != 0) {
			    		Log.e(TAG, "reset in talking=");
			    		currentBottom = 0;
			    		handler.sendMessage(handler.obtainMessage());
			    		
					}
				} 
		
				if (recording) {
					handler.sendMessage(handler.obtainMessage());
				}
				
	    	} else {
	    		lastActive = System.currentTimeMillis();
	    		currentBottom++;
	    		if (currentBottom == talkingAnimation.length){
	    			currentBottom = 0;
	    		}
	    		handler.sendMessage(handler.obtainMessage());
	    	}
		}
	}
	
	/**
	 * Runs at once and then every 350 ms; with two hurt frames, the second run reaches the end,
	 * cancels this task and asks for the idle frame.
	 */
	private class HurtThread extends TimerTask {
		@Override
		public void run() {
			if (hurtActive && hurtBMP != null){

		   			currentBottom++;
		   			lastActive = System.currentTimeMillis();
	    		Log.v(TAG, "Hurt:" + hurtBMP);

		   			if (hurtActive && currentBottom >= hurtBMP.length){
		   				cancel();
		   				hurtActive = false;
		   				reset = true;

	    		}
		   			handler.sendMessage(handler.obtainMessage());
	    	}
	
		}
	}
	
    /**
     * Decodes every animation off the main thread. The talking frames come first so the idle frame
     * can appear early, and loading is cleared last, after every array is filled.
     */
    private class ImageLoaderTask extends AsyncTask<String, Void, String> {
    	 
        protected String doInBackground(String... args) {

        	talkingBMP = new Bitmap[talkingAnimation.length];
    		for (int i = 0; i < talkingAnimation.length; i++){
    			talkingBMP[i] = BitmapFactory.decodeResource(getResources(),
            			talkingAnimation[i]);
    		}
    		
    		// The fourth talking frame doubles as the idle image.
    		normal = talkingBMP[3];
    		Log.i(TAG,  "Loaded Normal");
			handler.sendMessage(handler.obtainMessage());
    		Log.i(TAG,  "Loaded Talking");

			danceBMP = new Bitmap[danceAnimation.length];
    		for (int i = 0; i < danceAnimation.length; i++){
    			danceBMP[i] = BitmapFactory.decodeResource(getResources(),
    					danceAnimation[i]);
    		}
    		Log.i(TAG,  "Loaded dance");
    		
			hurtBMP = new Bitmap[hurtAnimation.length];
    		for (int i = 0; i < hurtAnimation.length; i++){
    			hurtBMP[i] = BitmapFactory.decodeResource(getResources(),
    					hurtAnimation[i]);
    		}
    		Log.i(TAG,  "Loaded Hurt");

    		listeningBMP = BitmapFactory.decodeResource(getResources(),
        			R.drawable.listen);

    		// running must be true before Recorder starts, since its loop exits as soon as running
    		// is false.
    		running = true;
    		firstMiss = false;
    		firstRecord = false;
			lastActive = System.currentTimeMillis();       	
			loading = false;
        	return null;
        }
    	
        /**
         * Runs on the main thread after decoding, so listening starts only once the frames exist.
         */
        protected void onPostExecute(String result) {
        	//Start Listening
        	Recorder recordTask = new Recorder();
        	recordTask.execute();
        }
    }
    
    /**
     * Reads the microphone at 11025 Hz mono 16-bit until running goes false. It compares each
     * buffer's level with a baseline to start, continue, cancel or finish a recording.
     */
    private class Recorder extends AsyncTask<Void, Integer, Void> {

		protected Void doInBackground(Void... notUsed) {
			try {
				DataOutputStream dos = null;
				int bufferSize = AudioRecord.getMinBufferSize(frequency,
						channelConfiguration, audioEncoding);

				AudioRecord audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, frequency,
						channelConfiguration, audioEncoding, bufferSize);

				short[] buffer = new short[bufferSize];

				audioRecord.startRecording();
				while (running) {
					
					// Listening pauses while the character animates or plays sound, and for one
					// second after either sound ends.
					if ((talkingActive || hurtActive || danceActive || danceMusicEnding) || (System.currentTimeMillis() - lastSoundPlay < 1000 || System.currentTimeMillis() - lastDancePlay < 1000)){
						try { Thread.sleep(1000); } catch (Throwable e){} 
						continue;
					}
					int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
					int amplVal = soundLevel(buffer, bufferReadResult);
						
					// Calibration discards five buffers and averages the levels of the next five:
					// readings of -40, -42, -38, -40 and -40 give -40, which becomes the baseline.
					// An average of -100 or lower leaves the baseline at 0, so calibration runs
					// again on the next pass.
					if (minimumSound == 0) {
						for (int i = 0; i < 5; i++){
							bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
						}
						int total5 = 0;
						total5 += soundLevel(buffer, bufferReadResult);
						bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
						total5 += soundLevel(buffer, bufferReadResult);
						bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
						total5 += soundLevel(buffer, bufferReadResult);
						bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
						total5 += soundLevel(buffer, bufferReadResult);
						bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
						total5 += soundLevel(buffer, bufferReadResult);
						amplVal = total5 / 5;
						Log.v(TAG, "amplVal=" + amplVal);
						if (minimumSound > amplVal && amplVal > -100)
							minimumSound = amplVal;
					}
					// Distance in dB from the baseline: with a baseline of -40, a buffer at -20
					// gives 20.
					int diff = Math.abs(amplVal - minimumSound);
					Log.v(TAG, "Minimum=" + minimumSound + ", Diff=" + diff);
					
					// A dance started during the reads above must not begin a recording.
					if (danceActive)
						continue;
					
					boolean startedNow = false;
					// Recording starts above 14, samples are kept above 12, and below 10 counts as
					// quiet; buffers from 10 to 12 are neither written nor counted as quiet.
					if (!recording && diff > 14){
						recording = true;
						firstMiss = false;
						firstRecord = true;
						startedNow = true;
						
						try {
							dos = new DataOutputStream(new BufferedOutputStream(
									new FileOutputStream(recordingFile)));
						} catch (Exception e) {
						}
					}
						
					// A quiet buffer right after the starting buffer cancels the take as a single
					// burst of noise; the file is closed and the idle image restored.
					if (firstRecord && diff < 10){
						recording = false;
						firstRecord = false;
						try {
							dos.close();
						} catch (Exception e) {
						}
						
						reset = true;
						handler.sendMessage(handler.obtainMessage());
					} else {
						if (recording && diff > 12) {
	
							// Only the buffer that started the recording keeps firstRecord set, so
							// the cancel check applies only to the buffer after it.
							if (!startedNow)
								firstRecord = false;
								
							for (int i = 0; i < bufferReadResult; i++) {
								try {
									dos.writeShort(buffer[i]);
								} catch (Exception e) {
								}
							}
						}
	
						// Ending takes two quiet buffers. The first sets firstMiss, and a later
						// quiet one while recording closes the file and starts playback; setting
						// talkingActive also pauses listening.
						if (firstMiss && recording && diff < 10){
							recording = false;
							
							try {
								dos.close();
							} catch (Exception e) {
							}
		        			talkingActive = true;
		    				RecordPlayer playTask = new RecordPlayer();
		    	        	
		    	        	// On these versions execute runs tasks one at a time on a single
		    	        	// thread, which the endless Recorder occupies, so playback goes to the
		    	        	// thread pool to start at once.
		    	        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
		    	        		playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    	        	} else {
		    	        		playTask.execute();
		    	        	}
				        	Log.v(TAG, "Invoked Talking ...");
				        	
						} else if (recording && diff < 10){
								firstMiss = true;
						}
						currentTime = System.currentTimeMillis();
					}
				}
				try {
					dos.close();
				} catch (Exception e) {
				}
			
				audioRecord.stop();
				audioRecord.release();

			}
			catch (Throwable t) {
				Log.e(TAG, "Recording Failed:", t);
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {}
	}
    
	/**
	 * Streams the recording to an AudioTrack at 22050 Hz, twice the capture rate, so the voice
	 * plays back higher and in half the time; it then marks talking done for TalkingThread.
	 */
	private class RecordPlayer extends AsyncTask<Void, Integer, Void> {
		private final boolean API_LEVEL_11 = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB;
	
		protected Void doInBackground(Void... notUsed) {
			
			Log.v(TAG, "Talking start...");
			
			
			AudioTrack audioTrack = null;
			try {
				int bufferSize = AudioTrack.getMinBufferSize(outfrequency,
						channelConfiguration, audioEncoding);
	
				// bufferSize is in bytes, so bufferSize / 4 shorts fill half the minimum buffer
				// per write: for 4096 bytes that is 1024 samples.
				short[] audiodata = new short[bufferSize / 4];
	
				DataInputStream dis = new DataInputStream(
						new BufferedInputStream(new FileInputStream(
								recordingFile)));
	
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						outfrequency, channelConfiguration, audioEncoding,
						bufferSize, AudioTrack.MODE_STREAM);
	
				audioTrack.play();
				
				// Stops early when onStop clears on.
				while (dis.available() > 0 && on) {
					int i = 0;
					while (dis.available() > 0 && i < audiodata.length) {
						audiodata[i] = dis.readShort();
						i++;
					}
					
					audioTrack.write(audiodata, 0, i);
					currentTime = System.currentTimeMillis();
					Log.v(TAG, "Talking still...");
				}
				try {
					dis.close();
				} catch (Exception e) {
				}
				
				// Stamped before the flags clear, so Recorder waits a further second after
				// playback.
				lastSoundPlay = System.currentTimeMillis();
				
				try { Thread.sleep(200); } catch (Exception e){}
				
				talkingActive = false;
				talkingDone = true;
	
			} catch (Throwable t) {
				Log.e(TAG, "Playback Failed");
				return null;
			}
					try {
					audioTrack.stop();
					audioTrack.release();
					} catch (Throwable t) {}
	
			return null;
		}
		
		
	}

	/**
	 * Returns the mean absolute sample as dB below full scale: a mean of 3277 gives about 20 *
	 * log10(0.1) = -20, and louder input comes closer to 0.
	 */
	int soundLevel(short[] buffer, int buflen){
		double sum = 0;
        for (int i = 0; i < buflen; i++) {
            sum += Math.abs(buffer[i]);
        }

        return (int) (20.0*Math.log10((sum/buflen)/Short.MAX_VALUE));
	}
	
	int frequency = 11025;
	/**
	 * Playback runs at double the capture rate, which raises the pitch of the repeated voice.
	 */
	int outfrequency = frequency * 2;
	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	
	File recordingFile;
	
	/**
	 * volatile because onStop writes it on the main thread while Recorder's background loop reads
	 * it.
	 */
	volatile boolean running = false;
	boolean firstMiss = false;
	boolean firstRecord = false;
    
}
