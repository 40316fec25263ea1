/*
 * Loads the regular and bold typefaces from the app's assets once and returns them by an integer
 * style code. The first getInstance call builds the single instance, whose constructor fills the
 * static typeface fields.
 */
package com.daltalin.impulse.gui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontManager {
	public static final int TYPEFACE_NORMAL = 0;
	public static final int TYPEFACE_BOLD = 1;
	
	private static final String FONT = "fonts/helvetica.otf";
	private static final String FONT_BOLD = "fonts/helveticabold.otf";
	private static Typeface mTypefaceNormal, mTypefaceBold;
	private static FontManager sInstance;
	
    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    public static FontManager getInstance(Context context) {
        if (sInstance == null) {
        	sInstance = new FontManager(context);
        }
        return sInstance;
    }
	
	private FontManager(Context context) {
		AssetManager mgr = context.getAssets();	
		mTypefaceNormal = Typeface.createFromAsset(mgr, FONT);
		mTypefaceBold = Typeface.createFromAsset(mgr, FONT_BOLD);			
	}
	
	public Typeface getTypeface(int type) {
		Typeface typeface;
		switch (type) {
			case TYPEFACE_BOLD:
				typeface = mTypefaceBold;
				break;
			// Any other code, such as 5, falls through to the normal typeface.
			default:
			case TYPEFACE_NORMAL:
				typeface = mTypefaceNormal;
				break;
		}
		
		return typeface;
	}

}
