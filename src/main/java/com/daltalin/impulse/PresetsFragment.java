/*
 * Plays a continuous sine tone for whichever of twelve toggle buttons is checked: the first eight
 * carry fixed kHz labels, and the last four carry Hz values stored in default SharedPreferences
 * under slot1 to slot4. Checking a button unchecks the others, reads the frequency from its label,
 * and has genTone fill one second of 16-bit mono PCM. playSound then loads that buffer into one of
 * two static AudioTrack objects, chosen by first, and loops it. releaseAudioTrack stops the
 * playing track, frees the other one and flips first. The edit dialog clamps a typed value to
 * 1–22000 and writes it back to both the preference and the slot button's labels.
 */
package com.daltalin.impulse;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class PresetsFragment extends Fragment implements
	CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Indexes 0–7 are the kHz presets and 8–11 are the editable Hz slots; onCheckedChanged and the
	 * dialog both rely on this split.
	 */
	private ToggleButton[] buttons = new ToggleButton[12];
	private AudioTrack audioTrack1, audioTrack2;
	private int duration = 1; // in sec
	private int sampleRate = 44100; // Hz
	private int numSamples;
	private double freqOfTone = 440; // Hz
	private byte generatedSnd[];
	boolean enableSleepMode;
	private ImageButton edit;
	private EditText startFrequencyET;
	/**
	 * Selects which of audioTrack1 and audioTrack2 the next playSound creates; releaseAudioTrack
	 * flips it after stopping the matching track.
	 */
	private boolean first;
	private RadioGroup rg;
	private int slot1, slot2, slot3, slot4;

	// filter for EditText
	InputFilter filter = new InputFilter() {

		// Digits only: a chunk with any non-digit is dropped whole, and so is one that would make
		// the field longer than five characters, so values stay below 100000 and parse as int.
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {

				if (!Character.isDigit(source.charAt(i))) {
					return "";
				}
			}
			if (dest.length() - (dend - dstart) + (end - start) > 5)
				return "";

			return null;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.presets, container, false); // getting link to
																// the layout
																// XML

		// getting the value of sample rate from preferences
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Stored as an index, not in Hz: 0, 1, 2 and 3 map to 22050, 32000, 44100 and 44100 in the
		// switch below, and an unknown index keeps the field's initial 44100.
		int sampleRateValue = sharedPreferences.getInt("sampleRateValue", 2); //
																				// default
																				// value
																				// is
																				// 44100Hz
		slot1 = sharedPreferences.getInt("slot1", 440);
		slot2 = sharedPreferences.getInt("slot2", 1000);
		slot3 = sharedPreferences.getInt("slot3", 2000);
		slot4 = sharedPreferences.getInt("slot4", 3000);

		// computing the sample rate and number of samples
		switch (sampleRateValue) {
		case 0:
			sampleRate = 22050;
			break;
		case 1:
			sampleRate = 32000;
			break;
		case 2:
			sampleRate = 44100;
			break;
		case 3:
			sampleRate = 44100;
			break;
		default:
			break;
		}
		// Two bytes per 16-bit sample, so at 44100 Hz this is 44100 samples and 88200 bytes for
		// one second.
		numSamples = duration * sampleRate;
		generatedSnd = new byte[2 * numSamples];

		// grouping 12 toggle buttons into array
		buttons[0] = (ToggleButton) rootView.findViewById(R.id.b01);
		buttons[1] = (ToggleButton) rootView.findViewById(R.id.b02);
		buttons[2] = (ToggleButton) rootView.findViewById(R.id.b03);
		buttons[3] = (ToggleButton) rootView.findViewById(R.id.b04);
		buttons[4] = (ToggleButton) rootView.findViewById(R.id.b05);
		buttons[5] = (ToggleButton) rootView.findViewById(R.id.b06);
		buttons[6] = (ToggleButton) rootView.findViewById(R.id.b07);
		buttons[7] = (ToggleButton) rootView.findViewById(R.id.b08);
		buttons[8] = (ToggleButton) rootView.findViewById(R.id.b09);
		buttons[9] = (ToggleButton) rootView.findViewById(R.id.b10);
		buttons[10] = (ToggleButton) rootView.findViewById(R.id.b11);
		buttons[11] = (ToggleButton) rootView.findViewById(R.id.b12);

		// giving each toggler proper naming
		buttons[8].setTextOn(slot1 + "");
		// Only the on-text is seeded here; the loop below copies it into the off-text, so a slot
		// button reads the same whether checked or not.
		buttons[9].setTextOn(slot2 + "");
		buttons[10].setTextOn(slot3 + "");
		buttons[11].setTextOn(slot4 + "");

		// set the font
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/helveticaroman.otf");
		// Adds the unit after a space for kHz buttons; the later loop uses a newline for Hz
		// buttons, and onCheckedChanged splits the label on those separators.
		for (int i = 0; i < 8; i++) {
			ToggleButton tb = buttons[i];
			tb.setTypeface(font);
			tb.setText(tb.getTextOn() + " " + getString(R.string.khz));
			tb.setTextOn(tb.getTextOn() + " " + getString(R.string.khz));
			tb.setTextOff(tb.getTextOff() + " " + getString(R.string.khz));
			tb.setOnCheckedChangeListener(this);
		}

		for (int i = 8; i < buttons.length; i++) {
			ToggleButton tb = buttons[i];
			tb.setTypeface(font);
			tb.setText(tb.getTextOn() + "\n" + getString(R.string.hz));

			tb.setTextOff(tb.getTextOn() + "\n" + getString(R.string.hz));
			tb.setTextOn(tb.getTextOn() + "\n" + getString(R.string.hz));
			tb.setOnCheckedChangeListener(this);
		}

		edit = (ImageButton) rootView.findViewById(R.id.edit);
		edit.setOnClickListener(this);
		first = true;

		return rootView;
	}

	/*
	 * when one button pressed create AudioTrack play sound in chosen frequency
	 * reset all other buttons
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (isChecked) {
			// looking for other active buttons
			for (ToggleButton tb : buttons) {
				// Unchecking another button re-enters this listener with isChecked false and calls
				// releaseAudioTrack again; that second call does nothing, because the slot first
				// now points to was nulled by the first call.
				if (!tb.equals(buttonView)) {
					if (tb.isChecked()) {
						releaseAudioTrack();
						tb.setChecked(false);
					}
				}
			}

			// getting the frequency from pressed button name
			int t = buttonView.getText().toString().indexOf(" ");
			if (t == -1) {
				t = buttonView.getText().toString().indexOf("\n");
			}
			// For example "440\nHz" yields "440", and a preset labelled "5 kHz" yields "5".
			String freq = buttonView.getText().toString().substring(0, t);

			if (buttonView.getId() == R.id.b09
					| buttonView.getId() == R.id.b10
					| buttonView.getId() == R.id.b11
					| buttonView.getId() == R.id.b12) {
				// Slot buttons hold Hz directly, while the presets hold kHz and are scaled by 1000
				// below; either way the result is a whole number of Hz.
				freqOfTone = Integer.parseInt(freq);
			} else {
				freqOfTone = Integer.parseInt(freq) * 1000;
			}

			playSound();

		} else {
			releaseAudioTrack();
		}

	}

	// generate sine wave in certain frequency and store it into byte array
	void genTone() {
		int idx = 0;
		for (int i = 0; i < numSamples; i++) {
			// Each sample advances the phase by 2π·freq/sampleRate; at 440 Hz and 44100 Hz one
			// cycle spans about 100.2 samples. Because the frequency is a whole number and the
			// buffer is exactly one second, it holds whole cycles and loops without a jump.
			double dVal = Math.sin(2 * Math.PI * i
					/ (sampleRate / freqOfTone));

			final short val = (short) (dVal * 32767);
			// Low byte first, then high byte: the little-endian order expected for
			// ENCODING_PCM_16BIT.
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);

		}
	}

	// create AudioTrack and play sound in the speakers
	void playSound() {
		genTone();

		try {

			// alternate between two AudioTracks
			if (first) {
				audioTrack1 = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
						AudioTrack.MODE_STATIC);
				audioTrack1.write(generatedSnd, 0, generatedSnd.length);
				// Loops frames 0 to sampleRate, the whole one-second buffer, and the count -1
				// repeats it until the track is stopped.
				audioTrack1.setLoopPoints(0, sampleRate, -1);
				audioTrack1.play();
			} else {
				audioTrack2 = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
						AudioTrack.MODE_STATIC);
				audioTrack2.write(generatedSnd, 0, generatedSnd.length);
				audioTrack2.setLoopPoints(0, sampleRate, -1);
				audioTrack2.play();
			}
		} catch (IllegalArgumentException e) {
			// fall back to a lower sample rate
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG)
					.show();
			// Only sampleRate changes here; numSamples and generatedSnd keep the sizes computed in
			// onCreateView.
			sampleRate = 22050;
		}

	}

	// pause and stop currently playing sound
	private void releaseAudioTrack() {

		// Stops the track that is playing and releases the other one, then flips first so the next
		// tone goes into the released slot; a stopped track is freed only on the following call or
		// in onDestroy.
		if (first && (audioTrack1 != null)) {
			audioTrack1.pause();
			audioTrack1.stop();
			if (audioTrack2 != null) {
				audioTrack2.release();
				audioTrack2 = null;
			}
			first = false;
		} else if (!first && (audioTrack2 != null)) {
			audioTrack2.pause();
			audioTrack2.stop();
			if (audioTrack1 != null) {
				audioTrack1.release();
				audioTrack1 = null;
			}
			first = true;

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Sleep mode defaults to on; with it on, the tone keeps playing while the fragment is
		// paused.
		enableSleepMode = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean("sleepModeValue", true);
		if (!enableSleepMode) {
			releaseAudioTrack();
		}

	}

	@Override
	public void onDestroy() {
		releaseAudioTrack();
		// releaseAudioTrack keeps the track it stopped for a next tone, which never comes now.
		if (audioTrack1 != null) {
			audioTrack1.release();
		}
		if (audioTrack2 != null) {
			audioTrack2.release();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		enableSleepMode = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean("sleepModeValue", true);
		if (!enableSleepMode) {
			// Unchecking fires onCheckedChanged with isChecked false, so this also stops any
			// playing tone.
			for (ToggleButton tb : buttons) {
				if (tb.isChecked()) {
					tb.setChecked(false);
				}
			}

		}

	}

	// release AudioTrack and reset all buttons
	public void stopSound() {
		releaseAudioTrack();
		for (ToggleButton tb : buttons) {
			// Skips array entries that onCreateView has not yet filled.
			if (tb != null) {
				if (tb.isChecked()) {
					tb.setChecked(false);
				}
			}

		}

	}

	/*
	 * On button click release AudioTrack and show the edit dialog
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.edit:
			// Stops the tone and clears every toggle before the dialog opens, so a slot being
			// edited is not left sounding its old value.
			releaseAudioTrack();
			for (ToggleButton tb : buttons) {
				if (tb.isChecked()) {
					tb.setChecked(false);
				}
			}
			showEditDialog();

			break;
		}

	}

	// layout for selecting and setting app presets
	private void showEditDialog() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.edit_dialog);

		rg = (RadioGroup) dialog.findViewById(R.id.rgGravity);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/helvetica.otf");
		((RadioButton) rg.getChildAt(0)).setTypeface(font);
		((RadioButton) rg.getChildAt(1)).setTypeface(font);
		((RadioButton) rg.getChildAt(2)).setTypeface(font);
		((RadioButton) rg.getChildAt(3)).setTypeface(font);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// show selected slot in textbox
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// With no matching id, k stays 0 and slot1 is shown.
				int k = 0;
				switch (checkedId) {
				case R.id.slot1:
					k = 0;
					break;
				case R.id.slot2:
					k = 1;
					break;
				case R.id.slot3:
					k = 2;
					break;
				case R.id.slot4:
					k = 3;
					break;
				default:
					break;
				}
				// Shows the slot's current value by taking its label up to the newline, the same
				// split onCheckedChanged uses.
				int t = buttons[k + 8].getText().toString().indexOf("\n");
				startFrequencyET.setText(buttons[k + 8].getText().toString()
						.substring(0, t));
				startFrequencyET.setSelection(startFrequencyET.getText()
						.length());

			}
		});

		// check edit text value on editor action
		startFrequencyET = (EditText) dialog.findViewById(R.id.freqET);
		startFrequencyET.setTypeface(font);
		// The dialog opens showing slot1's value, but no radio button is checked here, so a save
		// without a selection falls to k = 0 and writes slot1.
		int t = buttons[8].getText().toString().indexOf("\n");
		startFrequencyET
				.setText(buttons[8].getText().toString().substring(0, t));
		startFrequencyET.setSelection(startFrequencyET.getText().length());
		startFrequencyET.setFilters(new InputFilter[] { filter });
		startFrequencyET
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Clamps the typed value into 1–22000 Hz: for example, 30000 becomes
						// "22000", and both 0 and an empty field become "1". Returning false lets
						// the editor action keep its default handling.
						if (v.length() > 0) {

							int freq = Integer.parseInt(startFrequencyET
									.getText().toString());

							if (freq > 22000) {
								Toast.makeText(getActivity(),
										getString(R.string.freq_is_too_hi),
										Toast.LENGTH_LONG).show();
								startFrequencyET.setText("22000");

							}

							else if (freq == 0) {
								startFrequencyET.setText("1");
								Toast.makeText(getActivity(),
										getString(R.string.freq_is_too_low),
										Toast.LENGTH_LONG).show();

							}

						} else {
							startFrequencyET.setText("1");
							Toast.makeText(getActivity(),
									getString(R.string.freq_is_too_low),
									Toast.LENGTH_LONG).show();
						}
						return false;
					}

				});

		// save value to SharedPreferences
		TextView save = (TextView) dialog.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Repeats the editor-action clamp because the user can press save without
				// triggering an editor action, so the value parsed below always lies in 1–22000.
				if (startFrequencyET.getText().length() > 0) {

					int freq = Integer.parseInt(startFrequencyET.getText()
							.toString());

					if (freq > 22000) {
						Toast.makeText(getActivity(),
								getString(R.string.freq_is_too_hi),
								Toast.LENGTH_LONG).show();
						startFrequencyET.setText("22000");

					}

					else if (freq == 0) {
						startFrequencyET.setText("1");
						Toast.makeText(getActivity(),
								getString(R.string.freq_is_too_low),
								Toast.LENGTH_LONG).show();

					}

				} else {
					startFrequencyET.setText("1");
					Toast.makeText(getActivity(),
							getString(R.string.freq_is_too_low),
							Toast.LENGTH_LONG).show();
					
				}
				int k = 0;
				switch (rg.getCheckedRadioButtonId()) {
				case R.id.slot1:
					k = 0;
					break;
				case R.id.slot2:
					k = 1;
					break;
				case R.id.slot3:
					k = 2;
					break;
				case R.id.slot4:
					k = 3;
					break;
				default:
					break;
				}
				// Builds the same slot1 to slot4 keys that onCreateView reads, so the saved value
				// comes back as the button label on the next view creation.
				String slot = "slot" + String.valueOf(k + 1);
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt(slot, Integer.parseInt(startFrequencyET.getText()
						.toString()));
				editor.commit();

				// Sets the current text plus both the on and off texts, so the new value shows at
				// once and survives toggling; onCheckedChanged parses this label to get the
				// frequency.
				buttons[k + 8].setText(startFrequencyET.getText() + "\n"
						+ getString(R.string.hz));
				buttons[k + 8].setTextOn(startFrequencyET.getText() + "\n"
						+ getString(R.string.hz));
				buttons[k + 8].setTextOff(startFrequencyET.getText() + "\n"
						+ getString(R.string.hz));
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
