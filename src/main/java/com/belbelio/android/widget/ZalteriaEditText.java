/*
 * An EditText that applies the app's custom font once it is constructed. Every constructor runs
 * init, which keeps the current typeface style (bold, italic) when setting the font.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belbelio.android.util.ZalteriaFont;

public class ZalteriaEditText extends EditText {

    public ZalteriaEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        int style = Typeface.NORMAL;
        // getTypeface may return null, and the resulting exception is caught, so the style stays
        // NORMAL.
        try {
            style = getTypeface().getStyle();
        } catch (NullPointerException e) { }

        ZalteriaFont.setCustomTypeFace(ZalteriaEditText.this, style);
    }

    public ZalteriaEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ZalteriaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
}
