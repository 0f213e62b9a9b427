/*
 * Shows a web page in a WebView whose embedded video can switch to fullscreen. A caller builds the
 * launch intent with getIntent. onCreate reads the URL, title and home-icon flag back from it,
 * sets up the toolbar and shows a progress dialog. It then wires a VideoEnabledWebChromeClient
 * that dismisses the dialog at 100% progress and toggles the window's fullscreen flags. A back
 * press goes first to that chrome client, then to the WebView history, and only then to the
 * default activity handling.
 */
package com.belbelio.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ui.view.VideoEnabledWebChromeClient;
import com.belbelio.android.ui.view.VideoEnabledWebView;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;

/**
 * This Activity displays webContent url
 */
public class GeneralVideoWebViewActivity extends BaseActivity {

    /**
     * Extra keys shared by getIntent and onCreate. They must match on both sides, or onCreate
     * reads null for the URL and title and false for the flag.
     */
    private static final String INENT_DATA_URL = "inent_data_url";
    private static final String INENT_DATA_TITLE = "inent_data_title";
    private static final String INTENT_SHOW_HOME = "intent_show_home";
    /**
     * Both fields are assigned in onCreate and read by onBackPressed.
     */
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;


    /**
     * needHomeIcon true makes onCreate show the home icon and hide the up arrow; false does the
     * reverse.
     */
    public static Intent getIntent(String url, String title, boolean needHomeIcon, Context activity) {
        Intent intent = new Intent(activity, GeneralVideoWebViewActivity.class);
        intent.putExtra(INENT_DATA_URL, url);
        intent.putExtra(INENT_DATA_TITLE, title);
        intent.putExtra(INTENT_SHOW_HOME, needHomeIcon);
        return intent;
    }

    /**
     * Keeps every link inside this WebView by loading it here and returning true, so the URL is
     * not handed to another app.
     */
    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // The chrome client gets the first chance and returns true when it consumed the press.
        // Only then does the page history step back, and only with no history left does the
        // activity close.
        if (!webChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_video_webview);
        ImageView homeIcon = findViewById(R.id.home_icon);
        homeIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.ic_home_icon, Utility.getColorResource(R.color.menu_icon_color)));
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralVideoWebViewActivity.this.finish();
            }

        });
        // The dialog stays up until the chrome client reports progress 100.
        ProgressBarUtil.showProgressDialog(this, true);
        Intent intent = getIntent();
        String url = intent.getStringExtra(INENT_DATA_URL);
        String title = intent.getStringExtra(INENT_DATA_TITLE);
        boolean needHomeIcon = intent.getBooleanExtra(INTENT_SHOW_HOME, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow and the home icon are exclusive. With needHomeIcon true, the icon is
        // VISIBLE and the up arrow is off.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!needHomeIcon);
        homeIcon.setVisibility(needHomeIcon ? View.VISIBLE : View.GONE);
        ZalteriaTextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(Utility.getStringResource(R.string.CONTACTDETAILS_new_contact));
        // Clears the action bar's own title, so only the custom title view shows text, and that
        // text ends up being the title extra.
        getSupportActionBar().setTitle("");
        titleTextView.setText(title);
        updateBackArrowColor();
        setProgressBarVisibility(true);
        webView = findViewById(R.id.webView);
        final View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = findViewById(R.id.videoLayout);
        // Inflated without a parent and handed to the chrome client together with the two layouts.
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {

            // Progress updates are not passed on to the base client; the page's loading dialog is
            // dismissed at 100%.
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    ProgressBarUtil.dismissProgressDialog();
                }
            }
        };
        // Entering fullscreen sets FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON and switches the system
        // bars to low profile. Leaving clears the same two bits by ANDing with their complement
        // and restores visible system UI, so all other window flags are left as they were.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        // Both clients are attached before loadUrl, so the first load already reports progress and
        // routes its links.
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new InsideWebViewClient());
        webView.loadUrl(url);
    }
}
