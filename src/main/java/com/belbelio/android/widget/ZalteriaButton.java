/*
 * A Button that swaps in the app's custom typeface at construction, keeping the style of whatever
 * typeface the button already had. setBackground only delegates to the parent.
 */
package com.belbelio.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.belbelio.android.util.ZalteriaFont;

public class ZalteriaButton extends Button {

    public ZalteriaButton(Context context) {
        super(context);
        init();
    }

    public ZalteriaButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZalteriaButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int style = Typeface.NORMAL;
        try {
            // getTypeface can return null when no typeface is set. The NullPointerException is
            // then swallowed and NORMAL is kept.
            style = getTypeface().getStyle();
        } catch (NullPointerException ignore) {
        }
        ZalteriaFont.setCustomTypeFace(this, style);
    }

    /**
     * View.setBackground exists from API 16; the annotation marks the override as needing that
     * level.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
    }
}
