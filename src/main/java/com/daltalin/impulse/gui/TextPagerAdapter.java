/*
 * Supplies the text to show for a given position index.
 */
package com.daltalin.impulse.gui;

public interface TextPagerAdapter {
	
	public String getText(int position);

}
