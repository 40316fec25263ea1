/*
 * Exercises the Presets screen. Only one toggle sounds at a time, and each press writes one second
 * of its tone. The edit dialog stops any tone before it opens. It saves a slot's value clamped to
 * the range 1 to 22000 Hz under slotN, and the matching button is relabelled at once (slot2 → b10,
 * slot3 → b11, slot4 → b12).
 */
package com.daltalin.impulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.AudioTrack;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PresetsFragmentTest extends AppTest {

	@Test
	public void eachButtonPlaysItsToneOneAtATime() {
		start();
		pager().setCurrentItem(1);
		ToggleButton khz = presetsView(R.id.b03);
		ToggleButton slot = presetsView(R.id.b09);
		assertEquals("4 kHz", khz.getText().toString());
		assertEquals("440\nHz", slot.getText().toString());

		khz.performClick();
		assertEquals(44100, samples());
		assertEquals(4000, frequency(0, samples()), 2);

		// Pressing another button unchecks the first; the screen alternates between two tracks, so
		// presetsTrack picks the playing one.
		slot.performClick();
		assertFalse(khz.isChecked());
		assertEquals(440, frequency(0, samples()), 2);
		AudioTrack track = presetsTrack();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		// Pressing the sounding button again stops it.
		slot.performClick();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void editDialogShowsAndSavesClampedSlots() {
		start();
		pager().setCurrentItem(1);
		ToggleButton b01 = presetsView(R.id.b01);
		b01.performClick();
		AudioTrack track = presetsTrack();
		// Opening the editor stops and unchecks the playing button.
		presetsView(R.id.edit).performClick();
		assertFalse(b01.isChecked());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText freq = (EditText) dialog.findViewById(R.id.freqET);
		assertEquals("440", freq.getText().toString());
		// Choosing slot 3 loads its current value, 2000, into the field.
		dialog.findViewById(R.id.slot3).performClick();
		assertEquals("2000", freq.getText().toString());

		freq.setText("30000");
		// Saving 30000 closes the dialog, warns, stores 22000 and relabels b11.
		dialog.findViewById(R.id.save).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("The frequency is too high: 22000 Hz at most", ShadowToast.getTextOfLatestToast());
		assertEquals(22000, prefs().getInt("slot3", 0));
		ToggleButton b11 = presetsView(R.id.b11);
		assertEquals("22000\nHz", b11.getText().toString());
		b11.performClick();
		assertEquals(22000, frequency(0, samples()), 2);

		// An empty field and zero are both saved as 1.
		String[][] cases = { { "", "1" }, { "0", "1" } };
		for (String[] c : cases) {
			presetsView(R.id.edit).performClick();
			dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(R.id.slot4).performClick();
			((EditText) dialog.findViewById(R.id.freqET)).setText(c[0]);
			dialog.findViewById(R.id.save).performClick();
			assertEquals("The frequency is too low: 1 Hz at least", ShadowToast.getTextOfLatestToast());
			assertEquals(1, prefs().getInt("slot4", 0));
			assertEquals("1\nHz", ((ToggleButton) presetsView(R.id.b12)).getText().toString());
		}

		presetsView(R.id.edit).performClick();
		freq = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.freqET);
		freq.setText("0");
		// Done clamps the dialog field as well, and an append past five digits is rejected whole.
		freq.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("1", freq.getText().toString());
		freq.append("2345678901");
		assertEquals("1", freq.getText().toString());
	}

	@Test
	public void savedSlotsLabelTheButtons() {
		// The slot is saved before start so the button's label is read from it.
		prefs().edit().putInt("slot2", 1234).commit();
		start();
		assertEquals("1234\nHz", ((ToggleButton) presetsView(R.id.b10)).getText().toString());
	}
}
