/*
 * Checks MainActivity's pager and its custom action bar title. Turning the page must stop the
 * tones of both screens. The tests also cover how BaseActivity's title, subtitle and style calls
 * change the title's size, and how FontManager returns its typefaces.
 */
package com.daltalin.impulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.media.AudioTrack;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daltalin.impulse.gui.FontManager;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	private TextView title() {
		// The title lives in the action bar's custom view, since the built-in title is switched
		// off.
		return (TextView) activity.getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_title);
	}

	private TextView subtitle() {
		return (TextView) activity.getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_subtitle);
	}

	@Test
	public void startShowsBothScreensUnderTheGeneratorTitle() {
		start();
		assertEquals(2, pager().getAdapter().getCount());
		assertNotNull(generator().getView().findViewById(R.id.play));
		assertNotNull(presetsView(R.id.b01));
		assertEquals("Generator", title().getText().toString());
		assertTrue(title().isShown());
	}

	@Test
	public void turningThePageRetitlesAndStopsBothTones() {
		start();
		generator().play.performClick();
		AudioTrack generatorTrack = generator().audioTrack1;
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, generatorTrack.getPlayState());

		// Selecting page 1 runs onPageSelected, which retitles the bar and stops the Generator,
		// unchecking play.
		pager().setCurrentItem(1);
		assertEquals("Presets", title().getText().toString());
		assertFalse(generator().play.isChecked());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, generatorTrack.getPlayState());

		ToggleButton b01 = presetsView(R.id.b01);
		// A tone started on Presets is stopped by turning back to page 0.
		b01.performClick();
		pager().setCurrentItem(0);
		assertEquals("Generator", title().getText().toString());
		assertFalse(b01.isChecked());
	}

	@Test
	public void titleSubtitleAndStyleCalls() {
		start();
		activity.setActionBarTitle(R.string.presets);
		assertEquals("Presets", title().getText().toString());
		// The size without a subtitle is recorded as the large style.
		float large = title().getTextSize();

		activity.setActionBarSubtitle("440 Hz");
		assertEquals(View.VISIBLE, subtitle().getVisibility());
		assertEquals("440 Hz", subtitle().getText().toString());
		// Showing a subtitle shrinks the title.
		float small = title().getTextSize();
		assertTrue(small < large);
		// with a subtitle shown a new title keeps the small style
		activity.setActionBarTitle("Generator");
		assertEquals(small, title().getTextSize(), 0);

		activity.removeActionBarSubtitle();
		assertEquals(View.GONE, subtitle().getVisibility());
		// Once the subtitle is removed, the next title gets the large size again.
		activity.setActionBarTitle("Generator");
		assertEquals(large, title().getTextSize(), 0);

		activity.setActionBarTitleStyle(R.style.DefaultTextAppearance1);
		// An explicit DefaultTextAppearance1 gives the same size as the title shown with a
		// subtitle.
		assertEquals(small, title().getTextSize(), 0);
	}

	@Test
	public void fontManagerGivesNormalAndBoldTypefaces() {
		start();
		FontManager fonts = FontManager.getInstance(activity);
		Typeface normal = fonts.getTypeface(FontManager.TYPEFACE_NORMAL);
		Typeface bold = fonts.getTypeface(FontManager.TYPEFACE_BOLD);
		assertNotNull(normal);
		assertNotNull(bold);
		assertNotSame(normal, bold);
		// An unknown style, -1, falls back to the very same normal Typeface object.
		assertSame(normal, fonts.getTypeface(-1));
	}
}
