/*
 * Plays sine tones through AudioTrack: either a one-second buffer looped forever for a single
 * frequency, or a linear sweep between two frequencies over a chosen number of seconds. The play
 * toggle's listener checks the frequency fields and copies them into fields. It then calls
 * playSound directly, or calls toFrequencyPlaySound, which builds the sweep on a worker thread and
 * starts the track from the handler. Two track slots alternate: `first` picks which one a new
 * playback builds, and releaseAudioTrack stops that one, frees the other and flips `first`. Sample
 * rate, frequencies, sweep length and mode are kept in default SharedPreferences, and init carries
 * widget values over from a previous view.
 */
package com.daltalin.impulse;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class GeneratorFragment extends Fragment {

	/**
	 * Its checked state drives playback: checking validates input and starts a track, and
	 * unchecking, from the user or from code, stops it through releaseAudioTrack.
	 */
	ToggleButton play;
	CheckBox toFrequency;
	/**
	 * Two slots so that a stopped track can be kept while the next one is built in the other slot;
	 * `first` chooses which slot.
	 */
	AudioTrack audioTrack1, audioTrack2;
	TextView currentFrequency, startFrequencyTV;
	EditText startFrequencyET, endFrequencyET;
	SeekBar startFrequencySB, endFrequencySB;
	Spinner soundLength;
	LinearLayout endFrequencyLL;
	ProgressDialog progressDialog;

	/**
	 * True means the next playback builds audioTrack1 and the next stop acts on it;
	 * releaseAudioTrack flips it after each stop.
	 */
	boolean first;

	// genTone
	private int numSamples;
	/**
	 * Holds 16-bit mono PCM, two bytes per sample, low byte first; at 44100 Hz that is 44100
	 * samples, or 88200 bytes.
	 */
	private byte[] generatedSnd;
	/**
	 * In seconds; at one second an integer frequency fills the buffer with a whole number of
	 * cycles (440 Hz gives exactly 440), so looping it has no jump.
	 */
	private int duration = 1;
	private int sampleRate = 44100;
	private double freqOfTone = 440;

	// toFrequencyGenTone
	private int toFrequencyDuration = 60; // seconds
	/**
	 * Recomputed by toFrequencyGenTone from toFrequencyDuration, so a track and its notification
	 * period only cover the part of the buffer in use.
	 */
	private int toFrequencyNumSamples;
	private double toFrequencyFreqOfTone = 440; // hz
	private byte[] toFrequencyGeneratedSnd;

	/**
	 * Endpoints of the last sweep generated; the play listener compares them with new input to
	 * decide whether the buffer can be replayed as it is.
	 */
	private double minFrequency;
	private double maxFrequency;
	/**
	 * Frequency shown during a sweep, advanced by dx on each position notification.
	 */
	double Hz;
	/**
	 * Shared by two uses: per-sample frequency step while a sweep is generated, then
	 * per-notification display step once the track is built.
	 */
	double dx;
	/**
	 * Read from "sleepModeValue" (default true); when false the sound stops on pause and the
	 * button is reset on resume.
	 */
	boolean enableSleepMode;

	// user sound length
	Handler handler = new Handler();
	/**
	 * Sweep lengths in seconds; the spinner position indexes this array, and the last entry sizes
	 * the sweep buffer.
	 */
	int[] durations = { 5, 10, 20, 30, 60 };
	/**
	 * Spinner labels, filled in onCreateView as each duration followed by the localized seconds
	 * word.
	 */
	String[] SpinnerData = new String[durations.length];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.generator, container, false);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The preference holds an index, not a rate: 0 gives 22050, 1 gives 32000, 2 and 3 give
		// 44100, and any other value keeps the current sampleRate.
		int sampleRateValue = sharedPreferences.getInt("sampleRateValue", 2);
		switch (sampleRateValue) {
		case 0: // 22050
			sampleRate = 22050;
			break;
		case 1: // 32000
			sampleRate = 32000;
			break;
		case 2: // 44100
			sampleRate = 44100;
			break;
		case 3:
			sampleRate = 44100;
			break;
		default:
			break;
		}

		// With duration 1 this equals sampleRate, which playSound relies on when it loops up to
		// frame sampleRate.
		numSamples = duration * sampleRate;
		generatedSnd = new byte[2 * numSamples];
		toFrequencyNumSamples = toFrequencyDuration * sampleRate;
		// Sized for 60 s, the longest entry in durations, so every selectable sweep fits without
		// reallocating. A new view keeps the buffer, so the last sweep can still be replayed; only
		// another sample rate makes it anew and forces the next sweep to be generated. A later
		// fallback to a lower sample rate only shrinks the part used.
		int longestSweepBytes = 2 * durations[durations.length - 1] * sampleRate;
		// At 44100 Hz this is 2 * 60 * 44100 = 5,292,000 bytes.
		if (toFrequencyGeneratedSnd == null
				|| toFrequencyGeneratedSnd.length != longestSweepBytes) {
			toFrequencyGeneratedSnd = new byte[longestSweepBytes];
			// No validated start frequency can be 0, so the next comparison in the play listener
			// fails and the sweep is generated again.
			minFrequency = 0;
		}
		for (int i = 0; i < durations.length; i++) {
			SpinnerData[i] = durations[i] + " " + getString(R.string.sec);
		}

		// Shown only while a sweep is being generated and dismissed from the posted runnable; it
		// cannot be cancelled, so the user waits for generation to finish.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.generation));
		progressDialog.setCancelable(false);

		init(rootView);

		// A fresh view starts with slot 1 for the next playback.
		first = true;

		return rootView;
	}

	/**
	 * Binds every widget from the new view; where the field still holds a widget from an earlier
	 * view, its value is carried over, otherwise the saved preference is used.
	 */
	public void init(View rootView) {
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/helvetica.otf");
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		boolean isChecked = false;
		if (play != null) {
			if (play.isChecked()) {
				isChecked = true;
			}
		}
		play = (ToggleButton) rootView.findViewById(R.id.play);
		play.setTypeface(font);
		// Set before the listener is attached, so restoring a checked state does not start
		// playback.
		play.setChecked(isChecked);
		
		// Every rejection below unchecks play, which re-enters this listener with isChecked false
		// and only calls releaseAudioTrack; the user has to press again after the field is
		// corrected.
		play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (toFrequency.isChecked()) {
					if (isChecked) {
						
						// The input filter admits only digits and at most 5 characters, so a
						// non-empty field parses without error and fits an int (at most 99999).
						if (startFrequencyET.getText().toString().length() < 1) {
							Toast.makeText(getActivity(),
									getString(R.string.enter_start_freq),
									Toast.LENGTH_LONG).show();
							play.setChecked(false);
						} else {
							
							if (endFrequencyET.getText().toString().length() < 1) {
								Toast.makeText(getActivity(),
										getString(R.string.enter_end_freq),
										Toast.LENGTH_LONG).show();
								play.setChecked(false);
							} else {

								// This local hides the field of the same name; the field is
								// reached as GeneratorFragment.this.minFrequency.
								int minFrequency = Integer
										.parseInt(startFrequencyET.getText()
												.toString());
								
								// Values up to 99999 can be typed, so anything above 22000 is
								// clamped to 22000 in the field and on the bar, and playback is
								// refused.
								if (minFrequency > 22000) {
									startFrequencyET.setText("22000");
									startFrequencySB
											.setProgress(startFrequencySB.getMax());
									Toast.makeText(
											getActivity(),
											getString(R.string.freq_is_too_hi),
											Toast.LENGTH_LONG).show();
									play.setChecked(false);
								} else {

									// Zero is replaced by 1, the lowest value the bar can show,
									// and playback is refused.
									if (minFrequency == 0) {
										startFrequencyET.setText("1");
										Toast.makeText(
												getActivity(),
												getString(R.string.freq_is_too_low),
												Toast.LENGTH_LONG).show();
										play.setChecked(false);
										startFrequencySB.setProgress(0);
									} else {

										int maxFrequency = Integer
												.parseInt(endFrequencyET
														.getText().toString());
										
										if (maxFrequency > 22000) {
											endFrequencyET.setText("22000");
											endFrequencySB
													.setProgress(endFrequencySB
															.getMax());
											Toast.makeText(
													getActivity(),
													getString(R.string.freq_is_too_hi),
													Toast.LENGTH_LONG).show();
											play.setChecked(false);
										} else {

											if (maxFrequency == 0) {
												endFrequencyET.setText("1");
												Toast.makeText(
														getActivity(),
														getString(R.string.freq_is_too_low),
														Toast.LENGTH_LONG)
														.show();
												play.setChecked(false);
												endFrequencySB.setProgress(0);
											} else {
												// normal case

												if (minFrequency == maxFrequency) {
													freqOfTone = minFrequency;
													currentFrequency
															.setText(startFrequencyET
																	.getText()
																	+ " "
																	+ getString(R.string.hz));
													playSound();
												} else {
													boolean isDone = false;
													// isDone is true only when start, end and duration
													// all match the last generated sweep; playing 100 to
													// 1000 Hz over 10 s twice in a row skips generation
													// the second time.
													if (GeneratorFragment.this.minFrequency == minFrequency) {
														if (GeneratorFragment.this.maxFrequency == maxFrequency) {
															if (GeneratorFragment.this.toFrequencyDuration == durations[soundLength
																	.getSelectedItemPosition()]) {
																isDone = true;
															}
														}
													}
													// Stored before the worker starts, since
													// toFrequencyGenTone and the posted runnable read
													// these fields.
													GeneratorFragment.this.minFrequency = minFrequency;
													GeneratorFragment.this.maxFrequency = maxFrequency;
													GeneratorFragment.this.toFrequencyDuration = durations[soundLength
															.getSelectedItemPosition()];

													if (!isDone) {
														// Shown only when generation will run; the posted
														// runnable dismisses it under the same !isDone
														// condition.
														progressDialog.show();
													}

													// Bar progress is frequency minus one (1 Hz is
													// progress 0); the bar's listener writes the same
													// value back into the field.
													startFrequencySB
															.setProgress(minFrequency - 1);
													endFrequencySB
															.setProgress(maxFrequency - 1);
													toFrequencyPlaySound(isDone);

													// Preferences are written only when a sweep is
													// started, not when input is rejected.
													SharedPreferences sharedPreferences = PreferenceManager
															.getDefaultSharedPreferences(getActivity());
													SharedPreferences.Editor editor = sharedPreferences
															.edit();
													editor.putString(
															"startFreq",
															startFrequencyET
																	.getText()
																	.toString());
													editor.putString(
															"endFreq",
															endFrequencyET
																	.getText()
																	.toString());
													editor.putInt(
															"soundLen",
															soundLength
																	.getSelectedItemPosition());
													editor.commit();

												}// end of normal case
											}
										}
									}
								}
							}
						}
					} else {
						releaseAudioTrack();
					}
				} else {
					// Single-tone mode uses only the start field.
					if (isChecked) {

						if (startFrequencyET.getText().toString().length() < 1) {
							Toast.makeText(getActivity(),
									getString(R.string.enter_freq),
									Toast.LENGTH_LONG).show();
							play.setChecked(false);
						} else {

							int minFrequency = Integer
									.parseInt(startFrequencyET.getText()
											.toString());
							if (minFrequency > 22000) {
								startFrequencyET.setText("22000");
								startFrequencySB.setProgress(startFrequencySB
										.getMax());
								Toast.makeText(getActivity(),
										getString(R.string.freq_is_too_hi),
										Toast.LENGTH_LONG).show();
								play.setChecked(false);
							} else {

								if (minFrequency == 0) {
									startFrequencyET.setText("1");
									Toast.makeText(getActivity(),
											getString(R.string.freq_is_too_low),
											Toast.LENGTH_LONG).show();
									play.setChecked(false);
									startFrequencySB.setProgress(0);
								} else {
									// normal case
									freqOfTone = minFrequency;
									startFrequencySB
											.setProgress(minFrequency - 1);
									currentFrequency
											.setText(startFrequencyET.getText()
													+ " "
													+ getString(R.string.hz));
									playSound();

									// save
									SharedPreferences sharedPreferences = PreferenceManager
											.getDefaultSharedPreferences(getActivity());
									// Only the start frequency is saved in this mode.
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("startFreq",
											startFrequencyET.getText()
													.toString());
									editor.commit();
									// end save
									// end normal case
								}
							}
						}
					} else {
						releaseAudioTrack();
					}
				}
			}
		});

		// Default 440 when nothing is saved; a field from an earlier view overrides the
		// preference.
		String frequency = sharedPreferences.getString("startFreq", "440");
		if (startFrequencyET != null) {
			frequency = startFrequencyET.getText().toString();
		}
		startFrequencyET = (EditText) rootView
				.findViewById(R.id.startFrequencyET);
		startFrequencyET.setTypeface(font);
		startFrequencyET.setText(frequency);
		startFrequencyET.setFilters(new InputFilter[] { filter }); // error
																	// filter
		startFrequencyET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (v.length() > 0) {

					int frequency = Integer.parseInt(startFrequencyET.getText()
							.toString());
					// Clamped to 22000 as in the play listener, but here the corrected value stays
					// in the field without blocking anything.
					if (frequency > 22000) {
						Toast.makeText(getActivity(),
								getString(R.string.freq_is_too_hi),
								Toast.LENGTH_LONG).show();
						startFrequencyET.setText("22000");
						startFrequencySB.setProgress(startFrequencySB.getMax());
					} else {
						if (frequency == 0) {
							frequency = 1;
							startFrequencyET.setText("1");
							Toast.makeText(getActivity(),
									getString(R.string.freq_is_too_low),
									Toast.LENGTH_LONG).show();
						}
						// Setting progress fires the bar's listener, which rewrites the field with
						// the same number, e.g. 440 becomes progress 439 and back "440".
						startFrequencySB.setProgress(frequency - 1);
					}
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.enter_freq), Toast.LENGTH_LONG)
							.show();
				}

				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}

		});

		// Default 20000 when nothing is saved; a field from an earlier view overrides it.
		frequency = sharedPreferences.getString("endFreq", "20000");
		if (endFrequencyET != null) {
			frequency = endFrequencyET.getText().toString();
		}
		endFrequencyET = (EditText) rootView
				.findViewById(R.id.endFrequencyET);
		endFrequencyET.setTypeface(font);
		endFrequencyET.setText(frequency);
		endFrequencyET.setFilters(new InputFilter[] { filter }); // error filter
		endFrequencyET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Mirrors the start field's handler for the end field and bar.
				if (v.length() > 0) {

					int frequency = Integer.parseInt(endFrequencyET.getText()
							.toString());
					if (frequency > 22000) {
						Toast.makeText(getActivity(),
								getString(R.string.freq_is_too_hi),
								Toast.LENGTH_LONG).show();
						endFrequencyET.setText("22000");
						endFrequencySB.setProgress(endFrequencySB.getMax());
					} else {
						if (frequency == 0) {
							frequency = 1;
							endFrequencyET.setText("1");
							Toast.makeText(getActivity(),
									getString(R.string.freq_is_too_low),
									Toast.LENGTH_LONG).show();
						}
						endFrequencySB.setProgress(frequency - 1);
					}
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.enter_freq), Toast.LENGTH_LONG)
							.show();
				}

				return false;
			}

		});

		startFrequencySB = (SeekBar) rootView
				.findViewById(R.id.startFrequencySB);
		// Set before the listener is attached, so this does not rewrite the text. A field carried
		// over empty leaves the bar where it is.
		if (startFrequencyET.length() > 0)
			startFrequencySB.setProgress(Integer.parseInt(startFrequencyET
					.getText().toString()) - 1);
		// Fires for changes from code as well as from the user, so the field always ends up as
		// progress + 1.
		startFrequencySB
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						startFrequencyET.setText(String.valueOf(progress + 1));
					}
				});

		endFrequencySB = (SeekBar) rootView.findViewById(R.id.endFrequencySB);
		// Same mapping as the start bar: "20000" puts the bar at 19999.
		if (endFrequencyET.length() > 0)
			endFrequencySB.setProgress(Integer.parseInt(endFrequencyET.getText()
					.toString()) - 1);
		endFrequencySB
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						endFrequencyET.setText(String.valueOf(progress + 1));
					}
				});

		// A checked box from an earlier view forces true; an unchecked one leaves the stored
		// value.
		isChecked = sharedPreferences.getBoolean("isChecked", false);
		if (toFrequency != null) {
			if (toFrequency.isChecked()) {
				isChecked = true;
			}
		}
		toFrequency = (CheckBox) rootView.findViewById(R.id.toFrequency);
		toFrequency.setTypeface(font);
		// Set before the listener is attached, so nothing is saved here; the matching layout is
		// applied further down once all widgets are bound.
		toFrequency.setChecked(isChecked);
		// Switches the labels and the end-frequency row between the two modes and saves the mode
		// at once.
		toFrequency
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						SharedPreferences shared = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor edit = shared.edit();

						if (isChecked) {
							startFrequencyTV
									.setText(getString(R.string.start_frequency));
							endFrequencyLL.setVisibility(View.VISIBLE);

							soundLength.setVisibility(View.VISIBLE);

							// save
							edit.putBoolean("isChecked", true);
							edit.commit();
							// end save
						} else {
							startFrequencyTV
									.setText(getString(R.string.frequency));
							endFrequencyLL.setVisibility(View.GONE);

							soundLength.setVisibility(View.INVISIBLE);

							// save
							edit.putBoolean("isChecked", false);
							edit.commit();
							// end save
						}
					}
				});

		// Bound after the checkbox listener that uses it; that listener only fires on later user
		// clicks, when this field is set.
		startFrequencyTV = (TextView) rootView
				.findViewById(R.id.startFrequencyTV);
		startFrequencyTV.setText(getString(R.string.frequency));

		// Default position 1 (10 s); a spinner from an earlier view overrides it.
		int soundLengthPosition = sharedPreferences.getInt("soundLen", 1);
		if (soundLength != null)
			soundLengthPosition = soundLength.getSelectedItemPosition();
		soundLength = (Spinner) rootView.findViewById(R.id.soundLength);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, SpinnerData);
		adapter.setDropDownViewResource(R.layout.dropdown_item);
		soundLength.setAdapter(adapter);
		soundLength.setPrompt(getString(R.string.sound_duration));

		soundLength.setSelection(soundLengthPosition);
		// Hidden by default and shown again just below when sweep mode is on.
		soundLength.setVisibility(View.GONE);

		endFrequencyLL = (LinearLayout) rootView.findViewById(R.id.endFrequencyLL);
		if (isChecked) {
			startFrequencyTV.setText(getString(R.string.start_frequency));
			endFrequencyLL.setVisibility(View.VISIBLE);

			soundLength.setVisibility(View.VISIBLE);
		} else {
			startFrequencyTV.setText(getString(R.string.frequency));
			endFrequencyLL.setVisibility(View.GONE);

			soundLength.setVisibility(View.GONE);
		}

		// Shows the start field's frequency until playback changes it.
		currentFrequency = (TextView) rootView
				.findViewById(R.id.currentFrequency);
		currentFrequency.setText(startFrequencyET.getText() + " "
				+ getString(R.string.hz));

	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Read again on each resume, so a change in settings takes effect here.
		enableSleepMode = preferences.getBoolean("sleepModeValue", true);

		// pause
		if (enableSleepMode == false) {
			if (play.isChecked()) {
				// Unchecking runs the play listener, which stops the track.
				play.setChecked(false);
			}
		}
	}

	/**
	 * Fills generatedSnd with one second of a full-scale sine at freqOfTone; i divided by the
	 * period in samples is the number of cycles so far, e.g. 440 Hz at 44100 Hz has a period of
	 * about 100.2 samples.
	 */
	void genTone() {
		// fill out the array
		for (int i = 0, idx = 0; i < numSamples; ++i) {

			double sample = Math.sin(2 * Math.PI * i
					/ (sampleRate / freqOfTone));

			// convert to 16 bit pcm sound array
			// assumes the sample buffer is normalized.
			// scale to maximum amplitude
			short val = (short) (sample * 32767);
			// in 16 bit wav PCM, first byte is the low order byte

			generatedSnd[idx++] = (byte) (val & 0x00ff);
			// The short is widened to int; masking with 0xff00 and shifting down by 8 keeps just
			// its high byte.
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
	}

	/**
	 * Regenerates the tone on every call and builds a new static track in the slot chosen by
	 * `first`.
	 */
	void playSound() {
		genTone();
		try {
			if (first) {
				audioTrack1 = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
						AudioTrack.MODE_STATIC);
				audioTrack1.write(generatedSnd, 0, generatedSnd.length);
				// Loops frames 0 to sampleRate, the whole one-second buffer, and a count of -1
				// repeats it until stopped.
				audioTrack1.setLoopPoints(0, sampleRate, -1);
				audioTrack1.play();
			} else {
				audioTrack2 = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
						AudioTrack.MODE_STATIC);
				audioTrack2.write(generatedSnd, 0, generatedSnd.length);
				audioTrack2.setLoopPoints(0, sampleRate, -1);
				audioTrack2.play();
			}

		} catch (IllegalArgumentException e) {
			Toast.makeText(getActivity(),
					getString(R.string.sample_rate_error), Toast.LENGTH_LONG)
					.show();
			play.setChecked(false);
			sampleRate = 22050;
			// save
			SharedPreferences shared = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor edit = shared.edit();
			edit.putInt("sampleRateValue", 0);
			edit.commit();
			// end save
		}

	}

	/**
	 * Builds a linear sweep from minFrequency to maxFrequency over toFrequencyDuration seconds
	 * into the start of toFrequencyGeneratedSnd.
	 */
	void toFrequencyGenTone() {
		toFrequencyNumSamples = toFrequencyDuration * sampleRate;
		// fill out the array
		dx = Math.abs(maxFrequency - minFrequency) / toFrequencyNumSamples;

		// The phase is i times a frequency that itself grows with i, so the heard frequency rises
		// twice as fast as that frequency; halving the step makes the sweep end at maxFrequency.
		// For 100 to 1100 Hz over 10 s at 44100 Hz, dx is about 0.001134, the variable ends near
		// 600, and the heard pitch near 1100.
		dx = dx / 2;

		toFrequencyFreqOfTone = minFrequency;
		// A falling sweep uses a negative step.
		if (minFrequency > maxFrequency) {
			dx = -1 * dx;
		}
		for (int i = 0, idx = 0; i < toFrequencyNumSamples; ++i) {
			double sample = Math.sin(2 * Math.PI * i
					/ (sampleRate / toFrequencyFreqOfTone));
			// Updated after the sample, so sample i uses minFrequency + i * dx.
			toFrequencyFreqOfTone = toFrequencyFreqOfTone + dx;

			// convert to 16 bit pcm sound array
			// assumes the sample buffer is normalized.
			// scale to maximum amplitude
			short val = (short) (sample * 32767);
			// in 16 bit wav PCM, first byte is the low order byte
			toFrequencyGeneratedSnd[idx++] = (byte) (val & 0x00ff);
			toFrequencyGeneratedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
	}

	/**
	 * Generates on a new thread unless isDone, then posts the track setup to the handler so views
	 * and the dialog are touched off the worker.
	 */
	void toFrequencyPlaySound(final boolean isDone) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// When isDone the buffer still holds this exact sweep and is played as it is.
				if (!isDone)
					toFrequencyGenTone();
				handler.post(new Runnable() {

					@Override
					public void run() {
						// A sweep that is ready after the screen was destroyed, or left with sleep
						// mode off, starts no track.
						if (getActivity() == null)
							return;
						if (!isResumed() && !enableSleepMode) {
							if (!isDone)
								progressDialog.dismiss();
							return;
						}

						try {
							if (first) {
								// Sized to the bytes used, toFrequencyNumSamples * 2; at 10 s and
								// 44100 Hz that is 882,000 of the 5,292,000.
								audioTrack1 = new AudioTrack(
										AudioManager.STREAM_MUSIC, sampleRate,
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										toFrequencyNumSamples * 2,
										AudioTrack.MODE_STATIC);

								audioTrack1.write(toFrequencyGeneratedSnd, 0,
										toFrequencyNumSamples * 2);

								// Gives 500 notifications over the sweep: 441,000 frames / 500 =
								// 882 frames, one every 20 ms.
								audioTrack1
										.setPositionNotificationPeriod(toFrequencyNumSamples / 500);
								// dx is reused as the display step per notification: 100 to 1100
								// Hz gives 2 Hz.
								dx = Math.abs(maxFrequency - minFrequency) / 500d;
								if (minFrequency > maxFrequency) {
									dx = -1 * dx;
								}
								Hz = minFrequency + dx;
								audioTrack1
										.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
											@Override
											public void onPeriodicNotification(
													AudioTrack track) {
												currentFrequency.setText(""
														+ (int) Hz + " "
														+ getString(R.string.hz));
												Hz = Hz + dx;
												if (dx > 0) {
													// Stops when the next step would reach the end: with
													// a 2 Hz step toward 1100 it stops once Hz is 1098
													// and shows 1100. Unchecking play already releases
													// the track through its listener, so the call below
													// then finds the other slot, freed earlier, and does
													// nothing.
													if ((Hz + dx) >= maxFrequency) {
														currentFrequency.setText(""
																+ (int) maxFrequency
																+ " "
																+ getString(R.string.hz));
														play.setChecked(false);
														releaseAudioTrack();
													}
												} else if (dx < 0) {
													// For a falling sweep maxFrequency is the lower end,
													// so the test is reversed.
													if ((Hz + dx) <= maxFrequency) {
														currentFrequency.setText(""
																+ (int) maxFrequency
																+ " "
																+ getString(R.string.hz));
														play.setChecked(false);
														releaseAudioTrack();
													}
												}
											}

											@Override
											public void onMarkerReached(
													AudioTrack track) {
											}
										});

								audioTrack1.play();
							} else {
								// Same setup as slot 1, used when `first` is false.
								audioTrack2 = new AudioTrack(
										AudioManager.STREAM_MUSIC, sampleRate,
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										toFrequencyNumSamples * 2,
										AudioTrack.MODE_STATIC);

								audioTrack2.write(toFrequencyGeneratedSnd, 0,
										toFrequencyNumSamples * 2);

								audioTrack2
										.setPositionNotificationPeriod(toFrequencyNumSamples / 500);
								dx = Math.abs(maxFrequency - minFrequency) / 500d;
								if (minFrequency > maxFrequency) {
									dx = -1 * dx;
								}
								Hz = minFrequency + dx;
								audioTrack2
										.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
											@Override
											public void onPeriodicNotification(
													AudioTrack track) {
												currentFrequency.setText(""
														+ (int) Hz + " "
														+ getString(R.string.hz));
												Hz = Hz + dx;
												if (dx > 0) {
													if ((Hz + dx) >= maxFrequency) {
														currentFrequency.setText(""
																+ (int) maxFrequency
																+ " "
																+ getString(R.string.hz));
														play.setChecked(false);
														releaseAudioTrack();
													}
												} else if (dx < 0) {
													if (Hz + dx <= maxFrequency) {
														currentFrequency.setText(""
																+ (int) maxFrequency
																+ " "
																+ getString(R.string.hz));
														play.setChecked(false);
														releaseAudioTrack();
													}
												}
											}

											@Override
											public void onMarkerReached(
													AudioTrack track) {
											}
										});

								audioTrack2.play();

							}
						} catch (IllegalArgumentException e) {
							// Shows the exception text, falls back to 22050 Hz and saves index 0,
							// as playSound does.
							Toast.makeText(getActivity(), e.toString(),
									Toast.LENGTH_LONG).show();
							play.setChecked(false);
							sampleRate = 22050;
							// save
							SharedPreferences shared = PreferenceManager
									.getDefaultSharedPreferences(getActivity());
							SharedPreferences.Editor edit = shared.edit();
							edit.putInt("sampleRateValue", 0);
							edit.commit();
							// end save
						}

						// Dismissed only when it was shown, i.e. when a sweep was generated.
						if (!isDone)
							progressDialog.dismiss();
					}
				});

			}
		});

		thread.start();

	}

	// for pause when user leave
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// With sleep mode on nothing is stopped here, so sound keeps playing after the user
		// leaves.
		enableSleepMode = preferences.getBoolean("sleepModeValue", true);

		// pause
		if (enableSleepMode == false) {
			releaseAudioTrack();
		}
	}

	@Override
	public void onDestroy() {
		releaseAudioTrack();
		// The track just stopped is kept for a next round, which never comes after destroy.
		if (audioTrack1 != null)
			audioTrack1.release();
		if (audioTrack2 != null)
			audioTrack2.release();
		super.onDestroy();
	}

	/**
	 * Stops the track in use but releases the one from the previous round instead. Flipping
	 * `first` makes the next play build the other slot. Each stopped track is kept until the next
	 * stop, or until onDestroy.
	 */
	private void releaseAudioTrack() {
		// When the current slot is empty nothing happens and `first` is not flipped. Trace: play
		// builds slot 1, stop stops it and sets first false; play builds slot 2, stop stops it,
		// releases slot 1 and sets first true.
		if (first) {
			if (audioTrack1 != null) {
				audioTrack1.pause();
				audioTrack1.stop();
				if (audioTrack2 != null) {
					audioTrack2.release();
					audioTrack2 = null;
				}
				first = false;
			}
		} else {
			if (audioTrack2 != null) {
				audioTrack2.pause();
				audioTrack2.stop();
				if (audioTrack1 != null) {
					audioTrack1.release();
					audioTrack1 = null;
				}
				first = true;
			}
		}
	}

	// stops playback and resets the play button
	public void stopSound() {
		releaseAudioTrack();
		if (play != null) {
			if (play.isChecked()) {
				// Unchecking re-enters the play listener, whose releaseAudioTrack now looks at the
				// slot just flipped to, freed earlier, and does nothing.
				play.setChecked(false);
			}
		}
	}

	// error filter
	InputFilter filter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (!Character.isDigit(source.charAt(i))) {
					return "";
				}
			}
			// At most 5 characters are allowed: an insertion that would make the field longer is
			// rejected whole, as is one with a non-digit.
			if (dest.length() - (dend - dstart) + (end - start) > 5) {
				return "";
			}
			// Null accepts the input unchanged: typing "0" after "2200" gives "22000" and passes,
			// while another digit after "22000" makes 6 characters and is dropped; deletions
			// always pass.
			return null;
		}

	};
}
