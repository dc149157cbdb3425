/*
 * Robolectric tests drive the Player activity through startup, talking back to the microphone, a
 * touch, an accelerometer shake, and leaving and returning. They judge each state by which bitmap
 * the bottom-right ImageView shows and by Player's static activity flags. A fake microphone feeds
 * square-wave buffers whose loudness depends on loudReads, and an optional AudioTrack shadow takes
 * real time to play. Each test relies on launch having waited until loading ends and the normal
 * frame shows. waitFor keeps the main looper's clock in step with real time, so background threads
 * and posted UI work both make progress.
 */
package com.km.life.realtalkingcheetah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Sample amplitudes for room noise and speech; talkBack expects one loud buffer not to start
	 * talking but eight to.
	 */
	private static final int QUIET = 100;
	private static final int LOUD = 12000;

	// The microphone: each read gives a buffer of room noise, or of loud sound while loudReads lasts.
	private volatile int loudReads;
	/**
	 * Counts every microphone read; leaveAndReturn uses its growth to show that recording
	 * restarted.
	 */
	private volatile int reads;
	/**
	 * Size in shorts of the last read, so talkBack can predict the recording's length in bytes.
	 */
	private volatile int bufferSize;

	private ActivityController<Player> controller;
	private Player player;
	private ImageView view;

	// A speaker that takes as long as a device to play what is written to it.
	@Implements(AudioTrack.class)
	public static class PlayingAudioTrack extends ShadowAudioTrack {
		/**
		 * Static because the test reads it after playback, without a handle on the shadow
		 * instance.
		 */
		static volatile int sampleRate;
		@RealObject AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			sampleRate = track.getSampleRate();
			// Sleeps for the written samples' playing time, e.g. 22050 samples at 22050 Hz sleep
			// 1000 ms.
			sleep(size * 1000L / sampleRate);
			return size;
		}
	}

	@Before
	public void launch() {
		// Every media source reports a 1000 ms duration with no preparation delay, so sounds can
		// start and finish under the looper clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Mimics a blocking read, so the recording thread does not spin.
				sleep(50);
				int level = loudReads > 0 ? LOUD : QUIET;
				// Each loud buffer is used up once it is read: loudReads = 8 gives eight loud
				// buffers, then quiet ones.
				if (loudReads > 0)
					loudReads--;
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (i % 2 == 0 ? level : -level);
				bufferSize = size;
				reads++;
				return size;
			}
		});
		controller = Robolectric.buildActivity(Player.class).setup();
		player = controller.get();
		view = player.findViewById(R.id.bottomRightView);
		assertTrue(waitFor(15000, () -> !player.loading && shows(player.normal)));
	}

	@After
	public void leave() {
		controller.pause().stop();
	}

	@Test
	public void start() {
		assertTrue(player.getApplication() instanceof ApplicationController);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(shows(player.talkingBMP[3]));
	}

	@Test
	@Config(shadows = PlayingAudioTrack.class)
	public void talkBack() {
		// Waits until the player has taken a nonzero baseline from quiet reads before making any
		// noise.
		assertTrue(waitFor(15000, () -> player.minimumSound != 0));
		loudReads = 1;
		// A single loud buffer must not start talking within a second; the next line confirms the
		// buffer was actually read.
		assertFalse(waitFor(1000, () -> Player.talkingActive));
		assertEquals(0, loudReads);

		loudReads = 8;
		assertTrue(waitFor(15000, () -> shows(player.listeningBMP)));
		assertTrue(waitFor(15000, () -> Player.talkingActive && (shows(player.talkingBMP[0]) || shows(player.talkingBMP[1]) || shows(player.talkingBMP[2]))));
		// Eight loud buffers of 16-bit samples at two bytes each.
		assertEquals(8 * bufferSize * 2, player.recordingFile.length());
		assertTrue(waitFor(15000, () -> !Player.talkingActive && shows(player.normal)));
		assertEquals(22050, PlayingAudioTrack.sampleRate);
	}

	@Test
	public void poke() {
		MediaPlayer ouch = ReflectionHelpers.getField(player.ouch, "mediaPlayer");
		touch();
		assertTrue(ouch.isPlaying());
		assertTrue(waitFor(15000, () -> shows(player.hurtBMP[0]) || shows(player.hurtBMP[1])));
		assertTrue(waitFor(15000, () -> !Player.hurtActive && shows(player.normal)));
	}

	@Test
	public void shake() {
		MediaPlayer music = ReflectionHelpers.getField(player.dance, "mediaPlayer");
		move(0);
		// Readings 150 ms apart: a move from 0 to 1 must not start a dance, a jump to 100 must.
		sleep(150);
		move(1);
		assertFalse(Player.danceActive);
		sleep(150);
		move(100);
		assertTrue(Player.danceActive);
		assertTrue(music.isPlaying());

		touch();
		// A touch during a dance must not start the hurt reaction.
		assertFalse(Player.hurtActive);
		assertTrue(waitFor(15000, () -> shows(player.danceBMP[0]) || shows(player.danceBMP[1]) || shows(player.danceBMP[2]) || shows(player.danceBMP[3])));
		assertTrue(waitFor(15000, () -> !Player.danceActive && shows(player.normal)));
		assertTrue(waitFor(15000, () -> !Player.danceMusicEnding));
	}

	@Test
	public void leaveAndReturn() {
		MediaPlayer music = ReflectionHelpers.getField(player.dance, "mediaPlayer");
		move(0);
		sleep(150);
		move(100);
		// Leaves only once the dance has been counted at least twice.
		assertTrue(waitFor(15000, () -> player.danceTimes >= 2));
		controller.pause().stop();
		assertFalse(music.isPlaying());
		assertEquals(View.GONE, view.getVisibility());
		// Stopping must release the frames, which launch reloads on return.
		assertNull(player.normal);
		assertNull(player.talkingBMP[0]);

		controller.restart().resume();
		assertTrue(waitFor(15000, () -> !player.loading && shows(player.normal) && view.getVisibility() == View.VISIBLE));
		int before = reads;
		assertTrue(waitFor(15000, () -> reads > before));
	}

	private boolean shows(Bitmap frame) {
		Drawable shown = view.getDrawable();
		// Compares by identity; a null frame, as after release, never matches.
		return frame != null && shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == frame;
	}

	private void touch() {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private void move(float x) {
		player.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {x, 0, 9.8f}).build());
	}

	private static void sleep(long millis) {
		try { Thread.sleep(millis); } catch (InterruptedException e) {}
	}

	// Runs the main looper, with its clock moving as fast as the real one, until the state holds or the time is up.
	private static boolean waitFor(long millis, BooleanSupplier state) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			// Runs main-looper tasks due within 20 ms of looper time, then sleeps 20 ms of real
			// time, so both clocks advance together.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (state.getAsBoolean())
				return true;
			sleep(20);
		}
		return false;
	}
}
