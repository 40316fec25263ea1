/*
 * Drives GeneratorFragment through its widgets, reading results from the captured PCM, toasts,
 * labels and preferences. It covers a one-second steady tone, sweeps generated on a worker behind
 * a progress dialog, input clamped to the range 1 to 22000 Hz, and seek bars that sit one below
 * the field's Hz value. It also checks saved and live values after the view is rebuilt. Sweep
 * playback moves forward only when positionPassed fakes the track's period notifications.
 */
package com.daltalin.impulse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class GeneratorFragmentTest extends AppTest {

	private GeneratorFragment screen;

	private void startGenerator() {
		start();
		screen = generator();
	}

	private void sweep(String from, String to) {
		screen.startFrequencyET.setText(from);
		screen.endFrequencyET.setText(to);
		screen.play.performClick();
	}

	/** Plays a 5 s sweep, stops it and gives back its PCM. */
	private byte[] playedShortSweep(String from, String to) throws InterruptedException {
		// toFrequency switches to sweep mode; length 0 is 5 s, going by the 5 * 44100 samples
		// asserted later.
		screen.toFrequency.performClick();
		screen.soundLength.setSelection(0);
		sweep(from, to);
		// The dialog stays up while the buffer is generated and closes once playback starts.
		idleUntil(() -> !screen.progressDialog.isShowing());
		// The second click stops playback; pcm still points at the buffer that was written.
		screen.play.performClick();
		return pcm;
	}

	/** Plays the device's part: the track reports that its position passed a period. */
	private static void positionPassed(AudioTrack track) {
		// Reflection reaches AudioTrack's private static event entry, which takes the track as a
		// WeakReference. Its effect only shows after the main looper idles.
		ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<>(track)),
				ClassParameter.from(int.class, 4), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
	}

	@Test
	public void steadyTonePlaysOneSecondOfTheTypedFrequency() {
		startGenerator();
		screen.startFrequencyET.setText("1000");
		screen.play.performClick();

		assertTrue(screen.play.isChecked());
		// With no rate preference the output is 44100 Hz, and a steady tone is exactly one second
		// of samples.
		assertEquals(44100, pcmRate);
		assertEquals(44100, samples());
		assertEquals(1000, frequency(0, samples()), 2);
		assertEquals("1000 Hz", screen.currentFrequency.getText().toString());
		// A played value is saved as a string under startFreq.
		assertEquals("1000", prefs().getString("startFreq", null));

		screen.play.performClick();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, screen.audioTrack1.getPlayState());
	}

	@Test
	public void steadyToneChecksTheField() {
		startGenerator();
		// Each case holds the typed text, the text the field shows after the check, and the toast.
		// Empty text stays empty; out-of-range values are clamped to 1 or 22000.
		String[][] cases = { { "", "", "Enter a frequency" },
				{ "0", "1", "The frequency is too low: 1 Hz at least" },
				{ "30000", "22000", "The frequency is too high: 22000 Hz at most" } };
		for (String[] c : cases) {
			screen.startFrequencyET.setText(c[0]);
			screen.play.performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertEquals(c[1], screen.startFrequencyET.getText().toString());
			assertFalse(screen.play.isChecked());
		}
		// Rejected input never wrote any audio.
		assertNull(pcm);
	}

	@Test
	public void sweepRunsFromStartToEndAndStepsTheLabel() throws Exception {
		startGenerator();
		screen.toFrequency.performClick();
		assertEquals(View.VISIBLE, screen.endFrequencyLL.getVisibility());
		assertEquals(View.VISIBLE, screen.soundLength.getVisibility());
		assertEquals("Start frequency", screen.startFrequencyTV.getText().toString());
		assertTrue(prefs().getBoolean("isChecked", false));

		screen.soundLength.setSelection(0);
		sweep("1000", "3000");
		assertTrue(screen.progressDialog.isShowing());
		idleUntil(() -> !screen.progressDialog.isShowing());

		assertEquals(5 * 44100, samples());
		// 2205 samples is 50 ms. A 1000 to 3000 Hz sweep over 5 s rises 400 Hz/s, so the first
		// window averages 1000 + 400 * 0.025 = 1010 Hz and the last averages 2990 Hz.
		int window = 44100 / 20;
		assertEquals(1010, frequency(0, window), 30);
		assertEquals(2990, frequency(samples() - window, samples()), 30);
		assertEquals("3000", prefs().getString("endFreq", null));
		assertEquals(0, prefs().getInt("soundLen", -1));

		AudioTrack track = screen.audioTrack1;
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		positionPassed(track);
		// One period notification moves the label off the start value, to 1004 Hz.
		idleUntil(() -> screen.currentFrequency.getText().toString().equals("1004 Hz"));
		// The loop sends up to 600 notifications and stops early once the sweep ends and play
		// unchecks itself.
		for (int i = 0; i < 600 && screen.play.isChecked(); i++) {
			positionPassed(track);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(screen.play.isChecked());
		assertEquals("3000 Hz", screen.currentFrequency.getText().toString());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void sameSweepReplaysWithoutGeneratingAndEqualEndsPlaySteady() throws Exception {
		startGenerator();
		// A downward sweep, 200 to 100 Hz, is accepted.
		byte[] first = playedShortSweep("200", "100");

		// Unchanged fields replay the stored buffer without a dialog; the wait is for a new write,
		// whose content must match.
		screen.play.performClick();
		assertFalse(screen.progressDialog.isShowing());
		idleUntil(() -> pcm != first);
		assertArrayEquals(first, pcm);

		screen.play.performClick();
		// Equal ends skip generation and play a one-second steady tone.
		sweep("500", "500");
		assertFalse(screen.progressDialog.isShowing());
		assertEquals(44100, samples());
		assertEquals(500, frequency(0, samples()), 2);
		assertEquals("500 Hz", screen.currentFrequency.getText().toString());
	}

	@Test
	public void sweepChecksBothFields() {
		startGenerator();
		screen.toFrequency.performClick();
		// The columns are typed start, typed end, expected start, expected end and toast; only one
		// field is wrong in each case.
		String[][] cases = { { "", "100", "", "100", "Enter the start frequency" },
				{ "100", "", "100", "", "Enter the end frequency" },
				{ "0", "100", "1", "100", "The frequency is too low: 1 Hz at least" },
				{ "30000", "100", "22000", "100", "The frequency is too high: 22000 Hz at most" },
				{ "100", "0", "100", "1", "The frequency is too low: 1 Hz at least" },
				{ "100", "30000", "100", "22000", "The frequency is too high: 22000 Hz at most" } };
		for (String[] c : cases) {
			sweep(c[0], c[1]);
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
			assertEquals(c[2], screen.startFrequencyET.getText().toString());
			assertEquals(c[3], screen.endFrequencyET.getText().toString());
			assertFalse(screen.play.isChecked());
		}
		// The end bar shows 21999 because the last clamped end was 22000 and a bar sits at Hz
		// minus one.
		assertEquals(21999, screen.endFrequencySB.getProgress());
		assertFalse(screen.progressDialog.isShowing());
	}

	@Test
	public void fieldsAndSeekBarsKeepInStep() {
		startGenerator();
		screen.startFrequencyET.setText("30000");
		// The Done action clamps the field and moves the bar, without pressing play.
		screen.startFrequencyET.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("22000", screen.startFrequencyET.getText().toString());
		assertEquals(21999, screen.startFrequencySB.getProgress());
		assertEquals("The frequency is too high: 22000 Hz at most", ShadowToast.getTextOfLatestToast());

		screen.endFrequencyET.setText("0");
		screen.endFrequencyET.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("1", screen.endFrequencyET.getText().toString());
		assertEquals(0, screen.endFrequencySB.getProgress());

		screen.endFrequencyET.setText("");
		screen.endFrequencyET.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Enter a frequency", ShadowToast.getTextOfLatestToast());

		// Bar progress 1233 shows as 1234 Hz.
		screen.startFrequencySB.setProgress(1233);
		assertEquals("1234", screen.startFrequencyET.getText().toString());
		screen.endFrequencySB.setProgress(4320);
		assertEquals("4321", screen.endFrequencyET.getText().toString());

		// the field takes digits only, five at most, also from a pasted run
		screen.startFrequencyET.setText("12a");
		assertEquals("", screen.startFrequencyET.getText().toString());
		screen.startFrequencyET.setText("12");
		// An append that would make more than five digits is rejected whole, so "12" remains.
		screen.startFrequencyET.append("3456789012");
		assertEquals("12", screen.startFrequencyET.getText().toString());
		screen.startFrequencyET.append("345");
		screen.startFrequencyET.append("6");
		assertEquals("12345", screen.startFrequencyET.getText().toString());
	}

	@Test
	public void savedAndLiveValuesComeBack() {
		// Preferences are written before start so the fragment reads them when it is created;
		// soundLen 2 shows as "20 sec".
		prefs().edit().putString("startFreq", "1234").putString("endFreq", "4321")
				.putBoolean("isChecked", true).putInt("soundLen", 2).commit();
		startGenerator();
		assertEquals("1234", screen.startFrequencyET.getText().toString());
		assertEquals("1234 Hz", screen.currentFrequency.getText().toString());
		assertEquals(1233, screen.startFrequencySB.getProgress());
		assertEquals("4321", screen.endFrequencyET.getText().toString());
		assertEquals(View.VISIBLE, screen.endFrequencyLL.getVisibility());
		assertEquals(2, screen.soundLength.getSelectedItemPosition());
		assertEquals("20 sec", screen.soundLength.getSelectedItem());

		// a view built again shows what the old one held, not the saved values
		screen.startFrequencyET.setText("777");
		screen.startFrequencyET.onEditorAction(EditorInfo.IME_ACTION_DONE);
		View old = screen.getView();
		// Detach and attach rebuild the fragment's view while the fragment stays the same.
		recreateView();
		assertNotSame(old, screen.getView());
		assertEquals("777 Hz", screen.currentFrequency.getText().toString());

		// cleared fields are built again and take their bars' restored values
		screen.startFrequencyET.setText("");
		screen.endFrequencyET.setText("");
		recreateView();
		assertEquals("777", screen.startFrequencyET.getText().toString());
		assertEquals("4321", screen.endFrequencyET.getText().toString());
	}

	@Test
	public void sweepBufferOutlivesTheView() throws Exception {
		startGenerator();
		// The stored sweep buffer outlives the view, so after the rebuild the same fields replay
		// identical PCM.
		byte[] first = playedShortSweep("100", "200");

		recreateView();
		screen.play.performClick();
		idleUntil(() -> pcm != first);
		assertArrayEquals(first, pcm);

		screen.play.performClick();
		// Length 4 is 60 s, going by the sample count asserted below; a new length forces
		// generation again.
		screen.soundLength.setSelection(4);
		screen.play.performClick();
		idleUntil(() -> !screen.progressDialog.isShowing());
		assertEquals(60 * 44100, samples());
	}

	private void recreateView() {
		// commitNow applies each transaction at once, so the view is gone and back before the next
		// line runs.
		activity.getSupportFragmentManager().beginTransaction().detach(screen).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(screen).commitNow();
	}
}
