/*
 * Gathers chat-backup and Google account helpers into one object. backupNow hands the backup to
 * WorkManager as a one-time BackupWork job. downloadFile and getChatsZipFile fetch a zip or the
 * file list through DriveHelper. backUpLocal exports all chats with attachments through the
 * ZalteriaSDK IM manager, renames the zip with a timestamp and opens a share sheet for it. Sign-in
 * takes two calls: requestSignIn launches the sign-in Intent from a fragment with the Drive file
 * scope, and the Intent that comes back in onActivityResult goes to handleSignInResult. Results
 * reach callers through listeners or lambdas, not return values.
 */
package com.belbelio.android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.services.drive.DriveScopes
import com.belbelio.android.R
import com.jaltebex.VykeApplication
import com.zalteria.sdk.android.ZKCallbacks
import com.zalteria.sdk.android.ZKIMManager
import com.zalteria.sdk.android.ZalteriaSDK
import java.io.File
import java.text.SimpleDateFormat
import java.util.EnumSet
import java.util.Locale

object GoogleDriverUtilHelper {
    /**
     * The pattern has no colons or spaces, so the text can go into a file name; it formats as
     * year-month-day_hour_minute_second in the device locale.
     */
    internal val dateFullFormat = SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault())


    fun backupNow(activity: Activity) {
        // The request has no constraints or input, and this returns as soon as it is queued,
        // before BackupWork runs.
        val workRequest = OneTimeWorkRequest.Builder(BackupWork::class.java).build()
        WorkManager.getInstance(activity).enqueue(workRequest)
    }

    fun downloadFile(
        context: Context,
        id: String,
        listener: DownloadFileListener,
    ) {
        // The Drive helper lookup runs on a new thread. Failure is reported when no helper exists
        // or the task fails.
        Thread {
            val helper = DriveHelper.getDriveHelper(context)
            // With no helper the listener gets failure and the let below is skipped, so the
            // listener hears one outcome either way.
            if (helper == null) listener.failure()
            helper?.let { mDriveServiceHelper ->
                val zipFileTask = mDriveServiceHelper.getZipFile(id)
                // These Task listeners are added without an executor, so they run on the main
                // thread rather than on this worker thread.
                zipFileTask.addOnSuccessListener {
                    // A task can succeed and still yield null, which is reported as failure.
                    if (it != null) {
                        listener.success(it)
                    } else {
                        listener.failure()
                    }
                }.addOnFailureListener {
                    listener.failure()
                }
            }
        }.start()
    }

    fun getChatsZipFile(
        fragment: Fragment,
        resultFile: (MutableList<com.google.api.services.drive.model.File>?) -> Unit,
    ) {
        // If the fragment has no context or there is no DriveHelper, the callback gets null at
        // once on the caller's thread.
        fragment.context.let { context ->
            if (context != null) {
                val helper = DriveHelper.getDriveHelper(context)
                if (helper != null) {
                    helper.getListOfFileFromDrive {
                        // The list is copied into a mutable list, and a null list stays null.
                        resultFile(it?.toMutableList())
                    }
                } else {
                    resultFile(null)
                }
            } else {
                resultFile(null)
            }
        }
    }

    fun getBackupPassword(): String {
        return "BACKUP_PASSWORD_PLACEHOLDER"

    }

    fun backUpLocal(activity: Activity) {
        val exportAttachmentOptionSet =
            EnumSet.noneOf(ZKIMManager.ExportAttachmentOption::class.java)
        // Only IncludeAll is in the option set.
        exportAttachmentOptionSet.add(ZKIMManager.ExportAttachmentOption.IncludeAll)
        ZalteriaSDK.getIMManager()
            .exportAllChats(
                null,
                exportAttachmentOptionSet,
                object : ZKCallbacks.ZKGenericStatusCallback<String, ZKIMManager.ZKExportStatus> {
                    override fun onSuccess(result: String?) {
                        Log.d("MM", "onSuccess() called with: path = [$result]")

                        // A null or empty path ends the success callback with nothing shared,
                        // broadcast or recorded.
                        if (!result.isNullOrEmpty()) {
                            val file = File(result)
                            val parent: String? = file.parent
                            // The zip stays in the export's folder, renamed to <app
                            // name>_chat_backup_<timestamp>.zip.
                            val output = File(parent, "${activity.getString(R.string.APP_name)}_chat_backup_${
                                dateFullFormat.format(
                                    java.util.Date()
                                )
                            }.zip")
                            file.renameTo(output)
                            // The share, the broadcast and the saved time all happen on the UI
                            // thread, after the rename.
                            activity.runOnUiThread {
                                val intent = Intent().apply {
                                    action = Intent.ACTION_SEND
                                    // The authority is the package name plus .provider, which must
                                    // match a FileProvider declared by the app, or getUriForFile
                                    // throws.
                                    val uri = FileProvider.getUriForFile(
                                        activity,
                                        activity.applicationContext.packageName + ".provider",
                                        output
                                    )
                                    // This lets the receiving app read the content URI.
                                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    // Add the URI with the ACTION_SEND action
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    putExtra(Intent.EXTRA_SUBJECT ,"${activity.getString(R.string.APP_name)} Chat backup")
                                    setType("application/zip")
                                }
                                activity.startActivity(intent)
                                val mIntent = Intent()
                                // Local receivers registered for the BackUp action get an empty
                                // name extra.
                                mIntent.action = "BackUp"
                                mIntent.putExtra("name", "")

                                LocalBroadcastManager.getInstance(VykeApplication.getApplication())
                                    .sendBroadcast(mIntent)
                                // Stores the current time in epoch milliseconds as the last backup
                                // time.
                                ZalteriaPreferenceUtil.getInstance().setLongValue(
                                    "KEY_LAST_BACKUP_SYNC_TIME",
                                    System.currentTimeMillis()
                                )
                            }
                        }

                    }

                    // On error the message is shown as a short toast, and no broadcast or time is
                    // stored.
                    override fun onError(zkExportStatus: ZKIMManager.ZKExportStatus?, error: String) {
                        Log.d("MM", "onError() called with: error = [$error]")
                        activity.runOnUiThread {
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
                        }
                    }

                })
    }

    /**
     * Expects the Intent returned after requestSignIn; the outcome arrives later through the task
     * listeners.
     */
    fun handleSignInResult(data: Intent?, status: GoogleSignInStatusListener) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        task.addOnSuccessListener { googleSignInAccount ->
            Log.d("MM", "handleSignInResult() called")
            status.success(googleSignInAccount!!)
        }
            .addOnFailureListener { exception ->
                Log.d("MM", "addOnFailureListener() called")
                status.failure()
            }
    }

    /**
     * The activity builds the client, but the fragment starts the Intent, so the result with
     * requestCode arrives in that fragment's onActivityResult.
     */
    fun requestSignIn(context: Activity, fragment: Fragment, requestCode: Int) {
        val signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope(DriveScopes.DRIVE_FILE))
                .build()

        val client = GoogleSignIn.getClient(context, signInOptions)
        // The result of the sign-in Intent is handled in onActivityResult.
        fragment.startActivityForResult(client.signInIntent, requestCode)
    }

    /**
     * Uses the same options as requestSignIn, and status.success is called once sign-out
     * completes.
     */
    fun requestSignOut(context: Activity, status: GoogleSignOutStatusListener) {
        val signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope(DriveScopes.DRIVE_FILE))
                .build()

        val signInClient = GoogleSignIn.getClient(context, signInOptions)
        val task = signInClient.signOut()
        task.addOnSuccessListener {
            status.success()
        }.addOnFailureListener {

        }
    }

}
