/*
 * Keeps at most one progress dialog for the whole process in a static field. Showing creates and
 * displays it only when none is held, and dismissing closes it and clears the field so the next
 * show builds a new one.
 */
package com.belbelio.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import com.belbelio.android.R;

public class ProgressBarUtil
{
	private static final String TAG = "ProgressBarUtil";
	private static ProgressDialog progressDialog;
	
	public static void dismissProgressDialog()
	{
		ZVLog.d(TAG, "dismissProgressDialog");
		try
		{
			if ((progressDialog != null) && (progressDialog.isShowing()))
			{
				progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
		}
		
		// Cleared even when dismiss throws, so a failed dismissal cannot block every later show.
		progressDialog = null;
	}
	
	public static void showProgressDialog(Context context)
	{
		showProgressDialog(context, false);
	}
	
	public static void showProgressDialog(Context context, boolean cancelable)
	{
		if (context == null)
			return;
		
		ZVLog.d(TAG, "showProgressDialog");
		// A second show while a dialog is held does nothing, so a different cancelable flag is
		// ignored.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(context, R.style.ZalteriaProgressDialogTheme);
			try
			{
				progressDialog.show();
			}
			catch (WindowManager.BadTokenException e)
			{
				// Reset so a later call can try again with a context that has a valid window.
				progressDialog = null;
				return;
			}
			
			progressDialog.setCancelable(cancelable);
			progressDialog.setContentView(R.layout.progress_dialog_layout);
		}
	}
}
