package com.belbelio.android.util;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The typefaces of the app's own widgets and painted text. The app ships no font files, so these
 * are the platform's default sans-serif family in its styles.
 */
public class ZalteriaFont {

    public static Typeface getRegularFont() {
        return Typeface.DEFAULT;
    }

    public static Typeface getBoldFont() {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getItalicFont() {
        return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
    }

    /**
     * The typeface of screen titles.
     */
    public static Typeface getZalteriaTitelFont() {
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * Applies the app typeface to a text widget, keeping the style (bold, italic) it already has.
     */
    public static void setCustomTypeFace(TextView textView, int style) {
        textView.setTypeface(Typeface.create(getRegularFont(), style), style);
    }
}
