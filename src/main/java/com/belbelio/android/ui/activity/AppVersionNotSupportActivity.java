/*
 * Shows a screen telling the user this app version is unsupported, with an upgrade button that
 * calls Utility.openAppInGooglePlay. The home item closes the activity.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaButton;

public class AppVersionNotSupportActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.style.AppBaseThemeOverlay,true);
        // Runs after super.onCreate but still before setContentView, which requestFeature
        // requires.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_version_notsupport_screen_layout);
        ZalteriaButton zalteriaButton = (ZalteriaButton) findViewById(R.id.upgrade);
        zalteriaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.openAppInGooglePlay(AppVersionNotSupportActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Returns true for every item, so items other than home are consumed without reaching the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        	break;
        }
        return true;
    }
}
