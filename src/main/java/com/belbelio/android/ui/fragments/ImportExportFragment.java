/*
 * Lets the user back chats up to Google Drive or a share target, bring a backup back in from Drive
 * or from a picked file, and sign in to or out of the Google account used for backups. Each button
 * goes through OnItemClickListener to a check of the last signed-in account. When no account is
 * signed in, sign-in is started with a request code, and onActivityResult reads that code to
 * resume the backup or import. Drive, sign-out and SDK callbacks check that mActivity is not null,
 * then post their UI work with runOnUiThread. A local "BackUp" broadcast refreshes the last-backup
 * label and can announce the saved file name.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.model.File;
import com.belbelio.android.R;
import com.belbelio.android.util.FileHelper;
import com.belbelio.android.util.GoogleDriverUtilHelper;
import com.belbelio.android.util.GoogleSignInStatusListener;
import com.belbelio.android.util.GoogleSignOutStatusListener;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKIMManager.ZKImportStatus;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ImportExportFragment extends BaseFragment
{
    /**
     * Request codes must stay distinct, because onActivityResult uses them to decide what follows
     * a successful sign-in: only a label refresh, a backup, or an import.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;
    private static final int REQUEST_CODE_SIGN_IN_AND_BACKUP = 1002;
    private static final int REQUEST_CODE_SIGN_IN_AND_IMPORT = 1003;
    /**
     * For this code the returned content Uri is copied into a temporary file and imported, not
     * sent through sign-in handling.
     */
    private static final int REQUEST_CODE_IMPORT_CHATS = 1004;
    /**
     * "hh" with "a" gives a 12-hour clock with an AM/PM marker in the device locale, so 13:05
     * shows as 01:05 PM.
     */
    private final SimpleDateFormat dateFullFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault());
    /**
     * Kept in a field so the same receiver instance can be unregistered later.
     */
    private BackUpBroadcastListener listener;
    private LinearLayout backupAccountLayout;
    private TextView backupEmail;
    private TextView lastUpdatedTime;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating with a null root ignores the root's layout params, which is why the lint
        // warning is suppressed.
        View view = inflater.inflate(R.layout.fragment_import_export, null);
        backupAccountLayout = view.findViewById(R.id.backupAccountLayout);
        backupEmail = view.findViewById(R.id.backupEmail);
        lastUpdatedTime = view.findViewById(R.id.lastUpdatedTime);
        // Must run after the three views are assigned, because it attaches a listener to
        // backupAccountLayout and fills backupEmail and lastUpdatedTime.
        initImportExportChats(view);
        // onCreateView can run again on the same instance when the view is recreated, so the old
        // receiver is removed first to avoid duplicate deliveries.
        if (listener != null)
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(listener);
        listener = new BackUpBroadcastListener();
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(listener, new IntentFilter("BackUp"));
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Pairs with the registration in onCreateView, stopping last-sync updates once the
        // fragment leaves its activity.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(listener);
    }

    /**
     * Offers two destinations and stores the chosen index under EXPORT_OPTION_TYPE (0 for share, 1
     * for Drive) before that export starts.
     */
    private void exportOptionDialog()
    {
        Utility.getStringResource(R.string.COMMON_seconds);
        String exportToShare = Utility.getStringResource(R.string.BACKUP_backup_type_share);
        String exportToDrive = Utility.getStringResource(R.string.BACKUP_backup_type_drive);
        CharSequence items[] = {exportToShare, exportToDrive};

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(Utility.getStringResource(R.string.BACKUP_backup_export_to));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the tapped item's index, so the cases must follow the order of the
                // items array.
                switch (which)
                {
                case 0:// export to share
                    ZalteriaPreferenceUtil.getInstance().setIntValue("EXPORT_OPTION_TYPE", 0);
                    GoogleDriverUtilHelper.INSTANCE.backUpLocal(mActivity);
                    break;
                case 1:// export to google drive
                    ZalteriaPreferenceUtil.getInstance().setIntValue("EXPORT_OPTION_TYPE", 1);
                    checkForDriveLoginAndExport(true);
                    break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The result comes back with REQUEST_CODE_SIGN_IN, which only refreshes the email label.
     */
    private void doLoginToGoogle()
    {
        GoogleDriverUtilHelper.INSTANCE.requestSignIn(mActivity, this, REQUEST_CODE_SIGN_IN);
    }

    /**
     * Shows a spinner, asks Drive for the backup zip files, and hands them to
     * GoogleDriveFileDialogFragment as serializable GoogleDriveFile copies so the list can travel
     * in a Bundle.
     */
    private void importChats()
    {
        ProgressBarUtil.showProgressDialog(mActivity, true);
        GoogleDriverUtilHelper.INSTANCE.getChatsZipFile(this, new Function1<List<File>, Unit>()
        {
            @Override
            public Unit invoke(final List<File> files)
            {
                // The Drive callback can arrive after the fragment has lost its activity, and then
                // the result is dropped.
                if (mActivity == null)
                    return null;
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Dismissed before the empty check so the spinner closes on both the toast
                        // path and the dialog path.
                        ProgressBarUtil.dismissProgressDialog();
                        ArrayList<GoogleDriveFile> filesArray = new ArrayList<>();
                        // A null or empty list shows the no-backup toast and opens no dialog.
                        if (files == null || files.size() == 0)
                        {
                            Toast.makeText(mActivity, mActivity.getString(R.string.BACKUP_no_backup_to_import),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        for (int i = 0; i < files.size(); i++)
                        {
                            File file = files.get(i);
                            GoogleDriveFile googleDriveFile = new GoogleDriveFile();
                            googleDriveFile.fileName = file.getName();
                            googleDriveFile.id = file.getId();
                            // Drive's getSize returns a Long object, kept as Long so an unset size
                            // stays null.
                            googleDriveFile.size = file.getSize();
                            filesArray.add(googleDriveFile);
                        }
                        GoogleDriveFileDialogFragment fragment = new GoogleDriveFileDialogFragment();
                        fragment.setArguments(GoogleDriveFileDialogFragment.getBundle(filesArray));
                        // The child fragment manager ties the dialog to this fragment rather than
                        // to the activity.
                        fragment.show(getChildFragmentManager(), "Dialog");
                    }
                });
                return null;
            }
        });
    }

    /**
     * A tap on the account button signs in, or switches account when one is already signed in,
     * while a long press on the account row signs out.
     */
    private void initImportExportChats(View view)
    {
        ZalteriaButton exportChats = view.findViewById(R.id.export_chats);
        ZalteriaButton importChats = view.findViewById(R.id.import_chats);
        ZalteriaButton googleAccountButton = view.findViewById(R.id.google_Account);
        exportChats.setOnClickListener(new OnItemClickListener(ITEM.Export));
        importChats.setOnClickListener(new OnItemClickListener(ITEM.Import));
        googleAccountButton.setOnClickListener(new OnItemClickListener(ITEM.LoginGoogle));
        backupAccountLayout.setOnLongClickListener(new OnLongItemClickListener(ITEM.LogoutGoogle));
        updateBackupEmail();
        updateLastSyncTime();
    }

    private void showExportedChats(final List<File> files)
    {
        CharSequence items[] = new CharSequence[files.size()];
        for (int i = 0; i < files.size(); i++)
            items[i] = files.get(i).getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(Utility.getStringResource(R.string.BACKUP_backup_import_from));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called after every sign-in or sign-out so the label follows the current Google account, or
     * shows a placeholder when none is signed in.
     */
    private void updateBackupEmail()
    {
        GoogleSignInAccount mGoogleAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (mGoogleAccount != null)
        {
            backupEmail.setText(mGoogleAccount.getEmail());
        }
        else
        {
            backupEmail.setText(R.string.BACKUP_backup_email_not_selected);
        }
    }

    private void updateLastSyncTime()
    {
        // The default 0 means no backup time has been stored, and the label is then hidden.
        long platformTime = ZalteriaPreferenceUtil.getInstance().getLongValue("KEY_LAST_BACKUP_SYNC_TIME", 0L);
        Log.d("MM", "updateLastSyncTime() called " + platformTime);
        // Checked before formatting because the label text needs mActivity to load its string.
        if (mActivity == null)
            return;
        if (platformTime == 0)
        {
            lastUpdatedTime.setVisibility(View.GONE);
        }
        else
        {
            lastUpdatedTime.setVisibility(View.VISIBLE);
            Calendar tc = Calendar.getInstance();
            tc.setTimeInMillis(platformTime);
            // BACKUP_Last_backup_at is a format string whose single placeholder receives the time
            // formatted by dateFullFormat.
            lastUpdatedTime.setText(String.format(mActivity.getString(R.string.BACKUP_Last_backup_at),
                    dateFullFormat.format(new Date(tc.getTimeInMillis()))));
        }
    }

    /**
     * Passes the file's absolute path to the SDK import (the second argument is null) and turns
     * the returned status into a toast on the UI thread.
     */
    public void importFile(final java.io.File file)
    {
        ZalteriaSDK.getIMManager().importChats(file.getAbsolutePath(), null, new ZKCallbacks.ZKCallBack<ZKImportStatus>()
        {
            @Override
            public void onResult(final ZKImportStatus zkImportStatus)
            {
                // The SDK result can arrive after the fragment has lost its activity, and then no
                // toast is shown.
                if (mActivity == null)
                    return;
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (zkImportStatus == ZKImportStatus.ImportSuccess)
                        {
                            // success
                            Toast.makeText(mActivity, mActivity.getString(R.string.BACKUP_successfully_imported),
                                    Toast.LENGTH_SHORT).show();
                        }
                        else if (zkImportStatus == ZKImportStatus.NotRelatedToPresentVendor)
                        {
                            // A vendor mismatch and a user mismatch show the same message.
                            Toast.makeText(mActivity, mActivity.getString(R.string.BACKUP_not_related_to_your_chats),
                                    Toast.LENGTH_SHORT).show();
                        }
                        else if (zkImportStatus == ZKImportStatus.NotValidFile)
                        {
                            Toast.makeText(mActivity, mActivity.getString(R.string.BACKUP_not_valid_file),
                                    Toast.LENGTH_SHORT).show();
                        }
                        else if (zkImportStatus == ZKImportStatus.NotRelatedToPresentUser)
                        {
                            Toast.makeText(mActivity, mActivity.getString(R.string.BACKUP_not_related_to_your_chats),
                                    Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Any status not matched above, including statuses added to the SDK
                            // later, falls through to the no-chats message.
                            Toast.makeText(mActivity, mActivity.getString(R.string.BACKUP_no_chats_to_import),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing when nobody is signed in; on success the label returns to the not-selected
     * placeholder.
     */
    private void checkAndLogOut()
    {
        GoogleSignInAccount mGoogleAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (mGoogleAccount == null)
            return;
        GoogleDriverUtilHelper.INSTANCE.requestSignOut(mActivity, new GoogleSignOutStatusListener()
        {
            @Override
            public void success()
            {
                if (mActivity == null)
                    return;
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateBackupEmail();
                    }
                });
            }

            // A failed sign-out leaves the label and the account as they were.
            @Override
            public void failure()
            {

            }
        });
    }

    /**
     * With shouldExport true, a signed-in user gets a toast and an immediate Drive backup;
     * otherwise sign-in starts with SIGN_IN_AND_BACKUP so the backup resumes in onActivityResult.
     * With false, it only signs in when needed and otherwise does nothing.
     */
    private void checkForDriveLoginAndExport(final boolean shouldExport)
    {
        GoogleSignInAccount mGoogleAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (mGoogleAccount == null)
        {
            int requestCode;
            if (shouldExport)
            {
                requestCode = REQUEST_CODE_SIGN_IN_AND_BACKUP;
            }
            else
            {
                requestCode = REQUEST_CODE_SIGN_IN;
            }
            GoogleDriverUtilHelper.INSTANCE.requestSignIn(mActivity, this, requestCode);
        }
        else if (shouldExport)
        {
            Toast.makeText(mActivity, mActivity.getString(R.string.BACKUP_backup_started), Toast.LENGTH_SHORT).show();
            GoogleDriverUtilHelper.INSTANCE.backupNow(mActivity);
        }
    }

    /**
     * Same pattern as export: sign in with SIGN_IN_AND_IMPORT when needed so onActivityResult can
     * resume, otherwise list the Drive backups at once.
     */
    private void checkValidUserAndImport()
    {
        GoogleSignInAccount mGoogleAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (mGoogleAccount == null)
        {
            GoogleDriverUtilHelper.INSTANCE.requestSignIn(mActivity, this, REQUEST_CODE_SIGN_IN_AND_IMPORT);
        }
        else
        {
            importChats();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, @Nullable Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.d("MM",
                "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + resultData + "]");
        // A cancelled or failed result ends any pending flow silently, so no backup or import
        // follows.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }

        switch (requestCode)
        {
        case REQUEST_CODE_SIGN_IN:
        case REQUEST_CODE_SIGN_IN_AND_BACKUP:
        case REQUEST_CODE_SIGN_IN_AND_IMPORT:
            // The three sign-in codes share one handler, and the captured requestCode decides the
            // follow-up once the sign-in result is confirmed.
            GoogleDriverUtilHelper.INSTANCE.handleSignInResult(resultData, new GoogleSignInStatusListener()
            {
                @Override
                public void success(GoogleSignInAccount googleSignInAccount)
                {
                    if (mActivity == null)
                        return;
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateBackupEmail();
                            // For plain REQUEST_CODE_SIGN_IN neither branch runs, so only the
                            // email label changes.
                            if (requestCode == REQUEST_CODE_SIGN_IN_AND_BACKUP)
                            {
                                GoogleDriverUtilHelper.INSTANCE.backupNow(mActivity);
                            }
                            else if (requestCode == REQUEST_CODE_SIGN_IN_AND_IMPORT)
                            {
                                importChats();
                            }
                        }
                    });
                }

                @Override
                public void failure()
                {

                }
            });
            break;
        case REQUEST_CODE_IMPORT_CHATS:
            // The picked content is copied into the cache directory because importFile gives the
            // SDK a filesystem path, not a Uri.
            if (resultData.getData() != null)
            {
                importFile(FileHelper.createTempFile(resultData.getData(), mActivity.getContentResolver(),
                        mActivity.getCacheDir()));
            }
            break;
        }
    }

    /**
     * Actions a button can trigger; LogoutGoogle is used only by the long-press listener.
     */
    private enum ITEM
    {
        Import, Export, LogoutGoogle, LoginGoogle
    }

    /**
     * Serializable so a list of these fits in the dialog's argument Bundle; the fields are
     * package-private so classes in this package can read them.
     */
    static class GoogleDriveFile implements Serializable
    {
        String fileName;
        String id;
        Long size;
    }

    /**
     * One listener class per button, with the action fixed at construction.
     */
    private class OnItemClickListener implements View.OnClickListener
    {
        private final ITEM mItem;

        public OnItemClickListener(ITEM item)
        {
            mItem = item;
        }

        @Override
        public void onClick(View v)
        {
            switch (mItem)
            {
            case Import:
                checkValidUserAndImport();
                break;
            case Export:
                checkForDriveLoginAndExport(true);
                break;
            // When an account is already signed in, it is signed out first and sign-in then
            // restarts, so the user can choose another account.
            case LoginGoogle:
                GoogleSignInAccount mGoogleAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
                if (mGoogleAccount == null)
                {
                    doLoginToGoogle();
                }
                else
                {
                    GoogleDriverUtilHelper.INSTANCE.requestSignOut(mActivity, new GoogleSignOutStatusListener()
                    {
                        @Override
                        public void success()
                        {
                            // Both steps run only after sign-out succeeds and only while an
                            // activity is attached; if sign-out fails, the current account stays.
                            if (mActivity != null)
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        updateBackupEmail();
                                        doLoginToGoogle();
                                    }
                                });
                        }

                        @Override
                        public void failure()
                        {

                        }
                    });
                }
                break;
            case LogoutGoogle:
                checkAndLogOut();
                break;
            }
        }
    }

    private class OnLongItemClickListener implements View.OnLongClickListener
    {
        private final ITEM mItem;

        public OnLongItemClickListener(ITEM item)
        {
            mItem = item;
        }

        @Override
        public boolean onLongClick(View v)
        {
            // Only LogoutGoogle consumes the long press; any other item returns false, leaving the
            // event unconsumed.
            switch (mItem)
            {
            case LogoutGoogle:
                checkAndLogOut();
                return true;
            }
            return false;
        }
    }

    /**
     * Receives the local "BackUp" broadcasts registered in onCreateView, sent when a backup
     * finishes.
     */
    private class BackUpBroadcastListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction() != null && "BackUp".equalsIgnoreCase(intent.getAction()))
            {
                updateLastSyncTime();
                // The "name" extra is optional: with it a saved-at toast names the file, and
                // without it only the timestamp label is refreshed.
                String fileName = intent.getStringExtra("name");
                if (!TextUtils.isEmpty(fileName))
                {
                    Toast.makeText(mActivity,
                            String.format(mActivity.getString(R.string.BACKUP_Saved_Successfully_at), fileName),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
