/*
 * Shows either a web page, a block of HTML markup, or plain text taken from an intent extra, under
 * a toolbar with a custom title. The getIntent overloads, getHomeIntent and getAuthIntent fill the
 * same extras, and onCreate reads them back to pick a mode. NEED_HTML_TEXT true shows the extra as
 * text in a scrolling TextView. Otherwise a WebView loads the extra either as markup or as a URL,
 * optionally with a Basic Authorization header, and runs any script from the intent after each
 * page finishes. The back key walks the WebView history first, and onDestroy clears and destroys
 * the WebView.
 */
package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;

import java.util.HashMap;
import java.util.Map;

public class GeneralWebview extends BaseActivity {
    private static final String TAG = GeneralWebview.class.getSimpleName();
    /**
     * Extra keys written by the intent builders and read in onCreate. A missing string extra reads
     * as null and a missing boolean as false.
     */
    private static final String INENT_DATA_URL = "INENT_DATA_URL";
    private static final String INENT_DATA_TITLE = "INENT_DATA_TITLE";
    private static final String IS_STRING = "IS_STRING";
    private static final String NEED_HTML_TEXT = "NEED_HTML_TEXT";
    private static final String INTENT_SHOW_HOME = "intent_show_home";
    private static final String INTENT_AUTH = "INTENT_AUTH";

    /**
     * Optional JavaScript source, kept in mAfterLoadJs and run through a javascript: URL in
     * onPageFinished.
     */
    private static final String INTENT_AFTER_LOAD_JS = "intent_after_load_js";

    private WebView webv;

    /**
     * Removes all cookies from the process-wide CookieManager, which affects every WebView in the
     * app. From API 22, removeAllCookies runs asynchronously with no callback and flush writes the
     * change to storage. Older versions go through CookieSyncManager: start sync, remove all
     * cookies and session cookies, stop, then force a sync.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr =
                    CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
    /**
     * Chains to the full overload with HTML-text display off and no after-load script.
     */
    public static Intent getIntent(String url, String title, boolean isString, Context activity) {
        return getIntent(url, title, isString, activity, false);
    }

    public static Intent getIntent(String url, String title, boolean isString, Context activity, boolean needHtmlTextDisplay) {
        return getIntent(url, title, isString, activity, needHtmlTextDisplay, null);
    }

    /**
     * isString true makes onCreate load url as HTML markup rather than an address.
     * needHtmlTextDisplay true overrides both and shows url as plain text. These intents keep the
     * home icon off and leave INTENT_AUTH unset, so they never send the auth header.
     */
    public static Intent getIntent(String url, String title, boolean isString, Context activity, boolean needHtmlTextDisplay, String loadJs) {
        Intent intent = new Intent(activity, GeneralWebview.class);
        intent.putExtra(INENT_DATA_URL, url);
        intent.putExtra(INENT_DATA_TITLE, title);
        intent.putExtra(IS_STRING, isString);
        intent.putExtra(NEED_HTML_TEXT, needHtmlTextDisplay);
        intent.putExtra(INTENT_AFTER_LOAD_JS, loadJs);
        intent.putExtra(INTENT_SHOW_HOME, false);
        return intent;
    }

    /**
     * A URL intent with the home icon shown instead of the up arrow, and with no after-load
     * script.
     */
    public static Intent getHomeIntent(String url, String title, Context activity) {
        Intent intent = new Intent(activity, GeneralWebview.class);
        intent.putExtra(INENT_DATA_URL, url);
        intent.putExtra(INENT_DATA_TITLE, title);
        intent.putExtra(IS_STRING, false);
        intent.putExtra(NEED_HTML_TEXT, false);
        intent.putExtra(INTENT_SHOW_HOME, true);
        return intent;
    }

    /**
     * The only builder that sets INTENT_AUTH, which lets onCreate attach the Basic Authorization
     * header to the first load.
     */
    public static Intent getAuthIntent(String url, String title, Context activity) {
        Intent intent = new Intent(activity, GeneralWebview.class);
        intent.putExtra(INENT_DATA_URL, url);
        intent.putExtra(INENT_DATA_TITLE, title);
        intent.putExtra(IS_STRING, false);
        intent.putExtra(NEED_HTML_TEXT, false);
        intent.putExtra(INTENT_SHOW_HOME, false);
        intent.putExtra(INTENT_AUTH, true);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestFeature must run before setContentView. It enables the window progress that
        // setProgress later updates.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.generalwebview);
        // Phones are locked to portrait; tablets keep their orientation.
        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ImageView homeIcon = findViewById(R.id.home_icon);
        homeIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.ic_home_icon, Utility.getColorResource(R.color.menu_icon_color)));
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralWebview.this.finish();
            }

        });
        // Dismissed when the page reaches 100% progress, at once in the text branch, or in
        // onDestroy.
        ProgressBarUtil.showProgressDialog(this, true);
        Intent intent = getIntent();
        String url = intent.getStringExtra(INENT_DATA_URL);
        String title = intent.getStringExtra(INENT_DATA_TITLE);
        boolean isHtmlText = intent.getBooleanExtra(IS_STRING, false);
        boolean displayHtmlText = intent.getBooleanExtra(NEED_HTML_TEXT, false);
        boolean needHomeIcon = intent.getBooleanExtra(INTENT_SHOW_HOME, false);
        boolean needAuth = intent.getBooleanExtra(INTENT_AUTH, false);
        // Stored in a field so the WebViewClient can read it through getAfterLoadJs on every
        // onPageFinished.
        mAfterLoadJs = intent.getStringExtra(INTENT_AFTER_LOAD_JS);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Up arrow and home icon are exclusive, as decided by the INTENT_SHOW_HOME extra.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!needHomeIcon);
        homeIcon.setVisibility(needHomeIcon ? View.VISIBLE : View.GONE);
        ZalteriaTextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(Utility.getStringResource(R.string.CONTACTDETAILS_new_contact));
        getSupportActionBar().setTitle("");
        titleTextView.setText(title);
        updateBackArrowColor();
        setProgressBarVisibility(true);
        htmlScrollView = findViewById(R.id.htmlScrollView);
        htmlTextView = findViewById(R.id.htmlText);

        // Text mode never assigns webv, so onKeyDown and onDestroy fall through to their default
        // handling.
        if (!displayHtmlText) {
            webv = findViewById(R.id.generalwebview);
            webv.setWebChromeClient(new WebChromeClient() {

                public void onProgressChanged(WebView view, int newProgress) {
                    // Feeds the window progress bar that was requested at the start of onCreate.
                    setProgress(newProgress);
                    if (newProgress == 100) {
                        ProgressBarUtil.dismissProgressDialog();
                    }
                }

                public void onReceivedTitle(WebView view, String newTitle) {
                    super.onReceivedTitle(view, newTitle);
                }

            });

            webv.setWebViewClient(new WebViewClient() {

                public void onPageFinished(WebView view, String url) {
                    // Runs after every finished page, including pages reached through links, as
                    // long as the extra is non-empty.
                    if (!TextUtils.isEmpty(getAfterLoadJs(GeneralWebview.this))) {
                        view.loadUrl("javascript:" + getAfterLoadJs(GeneralWebview.this));
                    }
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // mailto: links go to an email app through ACTION_VIEW, and tel: links open
                    // the dialer through ACTION_DIAL without placing a call. A missing handler is
                    // only logged. Other http or https URLs load in this WebView, and any other
                    // scheme is dropped. Returning true in every case stops the WebView from
                    // handling the URL itself.
                    if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ZVLog.d(TAG, "No app to handle mailto link");
                        }
                    } else if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ZVLog.d(TAG, "No app to handle tel link");
                        }
                    } else {
                        if (URLUtil.isNetworkUrl(url)) {
                            view.loadUrl(url);
                        }
                    }

                    return true;
                }
            });

            // Pages whose URL contains this marker get a fixed mobile browser user agent in place
            // of the WebView default. The agent in use is logged once loading starts.
            if (url.contains("&pt=PP&ua=android")) {
                webv.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; MotoG3 Build/MPI24.65-33) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.95 Safari/537.36");
            }
            // Enabled before any load, so scripts run in both the markup and URL branches and the
            // after-load javascript: URL can execute.
            webv.getSettings().setJavaScriptEnabled(true);

            if (isHtmlText) {
                // The markup is loaded as-is with UTF-8 encoding and no base URL.
                webv.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
            } else {
                // The credentials come from string resources, not from the intent.
                String username = Utility.getStringResource(R.string.WEBVIEW_AUTH_username);
                String password = Utility.getStringResource(R.string.WEBVIEW_AUTH_password);

                // The header is sent only for auth intents when both resources are non-empty. For example "ab:cd"
                // becomes "Basic YWI6Y2Q=". NO_WRAP keeps line breaks out of the header value.
                // Only this first load carries the header; links followed later are loaded without
                // it.
                if (needAuth && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    String source = username + ":" + password;
                    // With URL_SAFE, any '+' or '/' in the encoded text is written as '-' or '_'.
                    // getBytes uses the platform default charset.
                    String auth = "Basic " + new String(Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", auth);
                    webv.loadUrl(url, headers);
                } else {
                    webv.loadUrl(url);
                }
            }
            // The background comes from a color resource and is applied after loading has started.
            webv.setBackgroundColor(Utility.getResource().getColor(R.color.webView_bg_color));
            ZVLog.d(TAG, "User agent new " + webv.getSettings().getUserAgentString());
        } else {
            // Here the url extra holds the text itself. Nothing loads, so the dialog is dismissed
            // at once.
            htmlScrollView.setVisibility(View.VISIBLE);
            htmlTextView.setText(url);
            ProgressBarUtil.dismissProgressDialog();
        }
    }

    /**
     * Static accessor the anonymous WebViewClient uses to read mAfterLoadJs from the given
     * activity.
     */
    static String getAfterLoadJs(GeneralWebview generalWebview) {
        return generalWebview.mAfterLoadJs;
    }

    @Override
    public void onDestroy() {
        // Clears the cache (disk files included), history and form data, blanks the page, then
        // destroys the WebView and drops the reference. Setting webv to null makes onKeyDown skip
        // the WebView afterwards. In text mode this block is skipped, and super.onDestroy runs
        // last in both cases.
        if (webv != null) {
            webv.clearCache(true);
            webv.clearHistory();
            webv.clearFormData();
            webv.removeAllViews();
            webv.loadUrl("about:blank");
            webv.destroy();
            webv = null;
            ProgressBarUtil.dismissProgressDialog();
        }
        super.onDestroy();
    }

    private ScrollView htmlScrollView;
    private TextView htmlTextView;
    private String mAfterLoadJs;

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history while any remains; otherwise the key goes to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webv != null && webv.canGoBack()) {
            webv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
