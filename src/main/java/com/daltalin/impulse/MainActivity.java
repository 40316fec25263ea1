/*
 * Builds the launcher's two-page pager, keeps the action bar title in step with the selected page
 * and silences both screens' tones on every page change. The adapter holds the two fragments in
 * one array, so the page listener reaches them by index: 0 is the Generator and 1 is Presets.
 * instantiateItem swaps each entry for the fragment the manager actually attaches, so the listener
 * stops the live screens and not unused copies.
 */
package com.daltalin.impulse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.daltalin.impulse.gui.TextPagerAdapter;

/**
 * Launcher: the Generator and Presets screens in a pager, the page's title in the action bar.
 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The built-in title stays hidden; titles go through setActionBarTitle instead.
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		final PagesAdapter adapter = new PagesAdapter();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setActionBarTitle(adapter.getText(position));
				// no tone carries over to the other page
				((GeneratorFragment) adapter.pages[0]).stopSound();
				((PresetsFragment) adapter.pages[1]).stopSound();
			}
		});
		// ViewPager does not call onPageSelected for the page it opens on, so the first title is
		// set here.
		setActionBarTitle(adapter.getText(pager.getCurrentItem()));
	}

	class PagesAdapter extends FragmentPagerAdapter implements TextPagerAdapter {

		final Fragment[] pages = { new GeneratorFragment(), new PresetsFragment() };
		/**
		 * Parallel to pages: titles[i] names pages[i].
		 */
		final int[] titles = { R.string.generator, R.string.presets };

		PagesAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return pages[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// a restored fragment is the one on the screen, not the one made here
			return pages[position] = (Fragment) super.instantiateItem(container, position);
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public String getText(int position) {
			return getString(titles[position]);
		}
	}
}
