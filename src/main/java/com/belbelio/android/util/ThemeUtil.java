/*
 * Chooses the app's style resources from a theme colour stored in preferences and reads colours
 * and drawables from that style. The selected ThemeColor is saved by its enum ordinal, and
 * fromValue turns a stored int back into a colour. getColor and getDrawable first apply the
 * current style to the application-wide theme, then resolve an attribute from it. setTheme saves
 * the new ordinal and sends a local broadcast that carries the same ordinal.
 */
package com.belbelio.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.jaltebex.VykeApplication;

public class ThemeUtil {

    /**
     * Preference key under which the selected ThemeColor's ordinal is stored.
     */
    private static final String CURRENT_THEME = "current_theme";

    /**
     * Every colour, including the default, currently resolves to R.style.AppTheme; an unknown id
     * becomes PERSIAN_GREEN through fromValue.
     */
    public static int getCurrentTheme(int themeId) {
        ThemeColor themeColor = ThemeColor.fromValue(themeId);

        switch (themeColor) {
            case PERSIAN_GREEN:
                return R.style.AppTheme;
            case PURPUREUS:
                return R.style.AppTheme;
            case PAYNES_GRAY:
                return R.style.AppTheme;
            case FANDANGO_PINK:
                return R.style.AppTheme;
            case DEEP_CARROT_ORANGE:
                return R.style.AppTheme;
            case CERULEAN_BLUE:
                return R.style.AppTheme;
            case VERMILION_RED:
                return R.style.AppTheme;
            case SHAMROCK_GREEN:
                return R.style.AppTheme;
            case SELECTIVE_YELLOW:
                return R.style.AppTheme;
            default:
                return R.style.AppTheme;
        }
    }


    /**
     * Only PERSIAN_GREEN, which is also the fallback for unknown ids, maps to the overlay style;
     * every other colour uses AppTheme.
     */
    public static int getCurrentOverLayTheme(int themeId) {
        ThemeColor themeColor = ThemeColor.fromValue(themeId);
        switch (themeColor) {
            case PERSIAN_GREEN:
                return R.style.AppBaseThemeOverlay;
            case PURPUREUS:
                return R.style.AppTheme;
            case PAYNES_GRAY:
                return R.style.AppTheme;
            case FANDANGO_PINK:
                return R.style.AppTheme;
            case DEEP_CARROT_ORANGE:
                return R.style.AppTheme;
            case CERULEAN_BLUE:
                return R.style.AppTheme;
            case VERMILION_RED:
                return R.style.AppTheme;
            case SHAMROCK_GREEN:
                return R.style.AppTheme;
            case SELECTIVE_YELLOW:
                return R.style.AppTheme;
            default:
                return R.style.AppTheme;
        }
    }
    public static void setTheme(ThemeColor themeColor, Activity activity) {
        // The ordinal is persisted, so reordering the enum constants changes which colour an
        // existing saved value means.
        ZalteriaPreferenceUtil.getInstance().setIntValue(CURRENT_THEME, themeColor.ordinal());
        Intent intent = new Intent("zalteria_theme_intent");
        intent.putExtra("zalteria_theme_id", themeColor.ordinal());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public static int getThemeBaseColor() {
        return getColor(R.attr.zalteria_base_color);
    }

    public static int getCurrentTheme() {
        // With no saved value, the default is PERSIAN_GREEN's ordinal (0).
        return getCurrentTheme(ZalteriaPreferenceUtil.getInstance().getIntValue(CURRENT_THEME, ThemeColor.PERSIAN_GREEN.ordinal()));
    }

    public static int getCurrentOverLayTheme() {
        return getCurrentOverLayTheme(ZalteriaPreferenceUtil.getInstance().getIntValue(CURRENT_THEME, ThemeColor.PERSIAN_GREEN.ordinal()));
    }

    public static Drawable getCircleRoundDrawable() {
        return getDrawable(R.attr.zalteria_base_color_circle_drawable);
    }

    public static Drawable getZalteriaTabSolidColor() {
        return getDrawable(R.attr.zalteria_tab);
    }

    /**
     * Applies the current style to the application theme, resolves the attribute, and returns the
     * first entry of the typed array.
     */
    private static Drawable getDrawable(int attrId) {
        Resources.Theme theme = getCurrentCustomTheme();
        TypedValue typedvalueattr = new TypedValue();
        theme.resolveAttribute(attrId, typedvalueattr, true);
        TypedArray arr = theme.obtainStyledAttributes(typedvalueattr.resourceId, new int[]{attrId});
        return arr.getDrawable(0);
    }


    private static int getColor(int attrId) {
        Resources.Theme theme = getCurrentCustomTheme();
        TypedValue typedvalueattr = new TypedValue();
        theme.resolveAttribute(attrId, typedvalueattr, true);
        TypedArray arr = theme.obtainStyledAttributes(typedvalueattr.resourceId, new int[]{attrId});
        // If the attribute has no colour value, brand_base_color from the application context is
        // returned instead.
        return arr.getColor(0, ContextCompat.getColor(VykeApplication.getApplication(), R.color.brand_base_color));
    }

    public static Drawable convertThemeDrawable(int drawableId) {
        return convertThemeDrawable(drawableId, getThemeBaseColor());
    }

    public static Drawable convertThemeDrawable(int drawableId, int color) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource; SRC_IN keeps the image's alpha and replaces its
        // colour.
        Drawable drawable = ContextCompat.getDrawable(VykeApplication.getApplication(), drawableId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable getWhiteDrawable(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(VykeApplication.getApplication(), drawableId).mutate();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    private static Resources.Theme getCurrentCustomTheme() {
        Resources.Theme theme = VykeApplication.getApplication().getTheme();
        // Applying with force=true changes the shared application theme on every call, so the most
        // recently saved colour wins.
        theme.applyStyle(getCurrentTheme(), true);
        return theme;
    }


    public enum ThemeColor {
        PERSIAN_GREEN,
        PURPUREUS,
        PAYNES_GRAY,
        FANDANGO_PINK,
        DEEP_CARROT_ORANGE,
        CERULEAN_BLUE,
        VERMILION_RED,
        SHAMROCK_GREEN,
        SELECTIVE_YELLOW;

        /**
         * Linear search by ordinal: 2 gives PAYNES_GRAY, and any out-of-range value such as 42 or
         * -1 gives PERSIAN_GREEN.
         */
        public static ThemeColor fromValue(int value) {
            ThemeColor[] themeColor = ThemeColor.values();
            for (ThemeColor aThemeColor : themeColor) {
                if (aThemeColor.ordinal() == value) return aThemeColor;
            }
            return PERSIAN_GREEN;
        }
    }
}
