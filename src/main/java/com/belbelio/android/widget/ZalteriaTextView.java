package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belbelio.android.util.ZalteriaFont;

/**
 * TextView in the app's typeface (ZalteriaFont), keeping the style set in the layout.
 */
public class ZalteriaTextView extends AppCompatTextView {

    public ZalteriaTextView(Context context) {
        super(context);
        init();
    }

    public ZalteriaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZalteriaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Applies the custom typeface while keeping the style from the layout, e.g. bold.
     * getTypeface() is null when no typeface is set; the style then stays NORMAL.
     */
    private void init() {
        int style = Typeface.NORMAL;
        Typeface current = getTypeface();
        if (current != null) {
            style = current.getStyle();
        }
        ZalteriaFont.setCustomTypeFace(this, style);
    }
}
