/*
 * Base for the Robolectric tests: it starts MainActivity through its whole lifecycle and records
 * the last PCM buffer any AudioTrack writes. Helpers reach the pager's fragments, decode 16-bit
 * little-endian samples and estimate a tone's frequency from zero crossings. The listener is
 * registered in @Before, ahead of start(), so the very first write is caught. idleUntil drives the
 * main looper while worker threads generate audio.
 */
package com.daltalin.impulse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does and hears what reaches the speaker (ShadowAudioTrack).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;
	/** The PCM of the last write to an AudioTrack, and the track's sample rate. */
	byte[] pcm;
	int pcmRate;

	@Before
	public void listenToSpeaker() {
		// Each write replaces pcm, so it holds only the latest buffer; tests compare references to
		// notice that a new write happened.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			pcm = data;
			pcmRate = format.getSampleRate();
		});
	}

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	GeneratorFragment generator() {
		// This depends on instantiateItem storing the attached fragment in pages.
		return (GeneratorFragment) ((MainActivity.PagesAdapter) pager().getAdapter()).pages[0];
	}

	PresetsFragment presets() {
		return (PresetsFragment) ((MainActivity.PagesAdapter) pager().getAdapter()).pages[1];
	}

	@SuppressWarnings("unchecked")
	<T extends View> T presetsView(int id) {
		return (T) presets().getView().findViewById(id);
	}

	/** The Presets screen's sounding track: it takes turns between its two. */
	AudioTrack presetsTrack() {
		AudioTrack one = ReflectionHelpers.getField(presets(), "audioTrack1");
		AudioTrack two = ReflectionHelpers.getField(presets(), "audioTrack2");
		// When track one is not playing, two is returned whatever its state, possibly null.
		return one != null && one.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? one : two;
	}

	/** The frequency of the written PCM between two samples, counted from its zero crossings. */
	double frequency(int fromSample, int toSample) {
		int crossings = 0;
		for (int i = fromSample + 1; i < toSample; i++) {
			if ((sample(i - 1) < 0) != (sample(i) < 0)) {
				crossings++;
			}
		}
		// Each period crosses zero twice. Example: a 1000 Hz tone over 44100 samples at 44100 Hz
		// gives about 2000 crossings, and 2000 * 44100 / (2 * 44100) = 1000.
		return crossings * (double) pcmRate / (2.0 * (toSample - fromSample));
	}

	int samples() {
		// Each 16-bit sample takes two bytes.
		return pcm.length / 2;
	}

	private short sample(int i) {
		// The low byte is masked to unsigned and the high byte keeps its sign through the shift,
		// which yields a signed little-endian sample.
		return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
	}

	/** Runs the main looper until the condition holds, while a worker thread goes on. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// The 20 s deadline turns a hang into a "timed out" failure.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			// idle runs the messages that worker threads posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
