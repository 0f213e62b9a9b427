/*
 * Shows MsgImageViewFragment in a layout with a transparent toolbar. setCustomTitle can uppercase
 * the title, depending on a boolean resource, and then sets it on the action bar wrapped in
 * ActionBarTypefaceSpan so it uses the app's title font.
 */
package com.belbelio.android.ui.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.MsgImageViewFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaFont;

public class MsgImageViewActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay,true);
        setContentView(R.layout.base_activty_transparent_toolbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Action-bar setup is skipped when the layout has no toolbar.
        if (toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }


        if (savedInstanceState == null) {
            Fragment chatMessageFragment = new MsgImageViewFragment();
            chatMessageFragment.setArguments(getIntent().getExtras());
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, chatMessageFragment)
                    .commit();
        }
        // Back arrow tinted with the colour meant for the transparent toolbar.
        updateBackArrowColor(R.color.transparent_toolbar_menu_icon_color);
    }

    /**
     * Applies the title font and subpixel rendering both when drawing and when measuring, so text
     * is measured in the same font it is drawn in.
     */
    public class ActionBarTypefaceSpan extends MetricAffectingSpan {

        public ActionBarTypefaceSpan() {
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(ZalteriaFont.getZalteriaTitelFont());
            // OR keeps the paint's existing flags and only adds subpixel rendering.
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.setTypeface(ZalteriaFont.getZalteriaTitelFont());
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    @Override
    public void setCustomTitle(String title) {

        // Uppercased only when the resource flag is true and the title is non-empty; a null title
        // then sets nothing.
        if(Utility.getResource().getBoolean(R.bool.title_caps) && !TextUtils.isEmpty(title)) {
            title = title.toUpperCase();
        }

        if(title != null){
            final SpannableString styledTitle = new SpannableString(title);
            // The span covers the whole string, from 0 to its length.
            styledTitle.setSpan(new ActionBarTypefaceSpan(), 0, styledTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // An IllegalArgumentException from setTitle is swallowed and the current title stays
            // as it was.
            try {
                getSupportActionBar().setTitle(styledTitle);
            } catch (IllegalArgumentException ignored) {
            }
        }

    }

}
