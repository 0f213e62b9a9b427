/*
 * Shows application details: version name and code, third-party license text, and a line of
 * external-storage diagnostics. onCreate sets up a toolbar with up navigation and a custom title
 * view, then fills the text views. The license text joins the SDK's string with a bundled raw
 * resource. The storage helpers check that external storage is mounted and has more than 5 MiB
 * free; their results go into a view that is then hidden.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.util.AndroidUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppDetailWebview extends BaseActivity {

	private ScrollView htmlScrollView;
	private TextView htmlTextView;

	/**
	 * 5 × 1024 × 1024 = 5,242,880 bytes, stored as a double to compare with the free-byte count.
	 */
	private static final double AVAILABLE_SPACE = 1024 * 1024 * 5;

	private static boolean isSdCardPresent(){		
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private static boolean doesSdcardHasEnufSpace(double atleastSize){
		File external_storage_directory = Environment.getExternalStorageDirectory();
		if(external_storage_directory == null){
			return false;
		}

		String path = external_storage_directory.getPath();
		if(path == null){
			return false;
		}

		StatFs s;
		try{
			s = new StatFs(path);
		} catch (IllegalArgumentException e){
			return false;
		}

		// The cast comes before the multiplication so the product is computed in double. For
		// example, 1,000,000 blocks × 4096 bytes is 4,096,000,000, which exceeds the int range.
		// The comparison is strict, so exactly 5 MiB free returns false.
		double aSize = (double) s.getAvailableBlocks()*s.getBlockSize();
		return (atleastSize < aSize);
	}

	private static boolean isLoggable() {
		return (isSdCardPresent() && doesSdcardHasEnufSpace(AVAILABLE_SPACE)) ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestFeature must run before content is set, so it comes ahead of super.onCreate and
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState,R.style.AppBaseThemeOverlay,true);
		setContentView(R.layout.activity_app_detail_view);
		// Phones are locked to portrait, while tablets keep the default orientation.
		if (!ZalteriaUIUtil.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		super.setSupportActionBar(toolbar);
		super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ZalteriaTextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);
		titleTextView.setVisibility(View.VISIBLE);
		titleTextView.setText(Utility.getStringResource(R.string.SUPPORT_application_details));
		// Blanks the action bar's own title so that only the custom title view shows text.
		super.getSupportActionBar().setTitle("");
		setProgressBarVisibility(true);

		htmlScrollView = (ScrollView) findViewById(R.id.htmlScrollView);
		htmlTextView = (TextView) findViewById(R.id.htmlText);

		TextView version = (TextView) findViewById(R.id.version);
		TextView build = (TextView) findViewById(R.id.build);
		TextView loggableTextView = (TextView) findViewById(R.id.loggable);
		version.setText(" " + AndroidUtils.getAppVersionName());
		build.setText(" " + AndroidUtils.getAppVersionCode());
		loggableTextView.setText("SdCardPresent - " + isSdCardPresent() + "; Space available - " + doesSdcardHasEnufSpace(AVAILABLE_SPACE) + "; Logs available - " + isLoggable());
		// The diagnostics are computed and set above, but the view stays hidden.
		loggableTextView.setVisibility(android.view.View.GONE);
		htmlScrollView.setVisibility(View.VISIBLE);
		htmlTextView.setText(ZalteriaSDK.getThirdPartyLicensesString() + "\n\n" + getUiThirdPartyLicensesString());
		updateBackArrowColor();
	}	
	/**
	 * Reads the raw resource line by line, adding "\n" back after each line. The 49152-character
	 * initial capacity only avoids regrowth. On IOException it returns null, and the concatenation
	 * in onCreate then shows the text "null".
	 */
	public static String getUiThirdPartyLicensesString(){
		try {
			InputStream inputStream = Utility.getResource().openRawResource(R.raw.licenses);
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			String read;
			StringBuffer src = new StringBuffer(49152);
			while ((read = in.readLine()) != null) {
				src.append(read);
				src.append("\n");
			}
			return src.toString();
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) item finishes the activity and returns true. Other items go to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
