/*
 * Covers the settings kept in default SharedPreferences. By default, sleep mode leaves tones
 * playing while the activity is paused. With sleepModeValue false, pausing stops both screens and
 * resuming shows their buttons off. sampleRateValue picks the output rate for both screens.
 */
package com.daltalin.impulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioTrack;
import android.widget.ToggleButton;

import org.junit.Test;

public class PreferencesTest extends AppTest {

	@Test
	public void tonesGoOnWhilePausedByDefault() {
		start();
		generator().play.performClick();
		controller.pause();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, generator().audioTrack1.getPlayState());
		controller.resume();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, generator().audioTrack1.getPlayState());
	}

	@Test
	public void withoutSleepModeLeavingStopsTonesAndResetsButtons() {
		// Settings are written before start so the new activity reads them.
		prefs().edit().putBoolean("sleepModeValue", false).commit();
		start();
		generator().play.performClick();
		AudioTrack generatorTrack = generator().audioTrack1;
		ToggleButton b01 = presetsView(R.id.b01);
		b01.performClick();
		AudioTrack presetsTrack = presetsTrack();

		controller.pause();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, generatorTrack.getPlayState());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, presetsTrack.getPlayState());
		controller.resume();
		assertFalse(generator().play.isChecked());
		assertFalse(b01.isChecked());
	}

	@Test
	public void storedSampleRateSetsTheRateOfBothScreens() {
		// Index 1 gives 32000 Hz and index 0 gives 22050 Hz, as the asserts show.
		prefs().edit().putInt("sampleRateValue", 1).commit();
		start();
		generator().play.performClick();
		assertEquals(32000, pcmRate);
		assertEquals(32000, samples());
		// With nothing typed, the Generator plays 440 Hz.
		assertEquals(440, frequency(0, samples()), 2);

		prefs().edit().putInt("sampleRateValue", 0).commit();
		// A second activity is started; the speaker listener keeps recording.
		start();
		((ToggleButton) presetsView(R.id.b01)).performClick();
		assertEquals(22050, pcmRate);
		assertEquals(22050, samples());
		// b01 sounds 1000 Hz.
		assertEquals(1000, frequency(0, samples()), 2);
	}
}
