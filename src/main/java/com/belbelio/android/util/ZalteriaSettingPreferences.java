package com.belbelio.android.util;

/**
 * One-off UI settings, stored through ZalteriaPreferenceUtil.
 */
public class ZalteriaSettingPreferences {

    private static final String KEY_SHOW_CASE_VIEW_SEEN = "show_case_view_seen";

    /**
     * Records that the home screen walk-through has been shown, so it is not shown again.
     */
    public static void setShowCaseViewSeen() {
        ZalteriaPreferenceUtil.getInstance().setBooleanValue(KEY_SHOW_CASE_VIEW_SEEN, true);
    }

    public static boolean getShowCaseViewSeen() {
        return ZalteriaPreferenceUtil.getInstance().getBooleanValue(KEY_SHOW_CASE_VIEW_SEEN, false);
    }
}
