/*
 * Runs as a WorkManager worker that exports every chat through the Zalteria SDK IM manager,
 * renames the exported archive to a timestamped zip and passes it to DriveHelper for upload to
 * Google Drive. doWork first builds a DriveHelper from the last signed-in Google account and
 * starts the export only when one exists. The helper is kept in a field so the export's success
 * callback can reach it later.
 */
package com.belbelio.android.util

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.belbelio.android.R
import com.zalteria.sdk.android.ZKCallbacks
import com.zalteria.sdk.android.ZKIMManager
import com.zalteria.sdk.android.ZalteriaSDK
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.Locale

class BackupWork(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {

    /**
     * Null until doWork runs, and stays null when no Google account is signed in.
     */
    private var driveHelper: DriveHelper? = null
    var context: Context

    /**
     * Year-month-day, then hour, minute and second joined by underscores, so the file name has no
     * spaces or colons.
     */
    private val dateFullFormat =
        SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault())

    init {
        this.context = context
    }

    override fun doWork(): Result {
        driveHelper = DriveHelper.getDriveHelper(context)
        driveHelper?.let {
            backUp()
        }
        // Returned on both paths, so the worker's result does not report the export or upload
        // outcome.
        return Result.success()
    }

    private fun backUp() {
        val options = EnumSet.noneOf(ZKIMManager.ExportAttachmentOption::class.java)
        options.add(ZKIMManager.ExportAttachmentOption.IncludeAll)
        ZalteriaSDK.getIMManager()
            .exportAllChats(null, options, object :
                ZKCallbacks.ZKGenericStatusCallback<String, ZKIMManager.ZKExportStatus> {
                override fun onError(status: ZKIMManager.ZKExportStatus?, message: String?) {

                }

                override fun onSuccess(path: String?) {
                    ZVLog.d("MM", "onSuccess() called with: path = [$path]")
                    // A null or empty path ends the callback with nothing renamed or uploaded.
                    if (path == null || path.isEmpty()) {
                        return
                    }
                    val file = File(path)
                    // The renamed zip stays in the export's directory and is named app name,
                    // "_chat_backup_", timestamp, ".zip".
                    val newFile = File(
                        file.parent,
                        "${context.getString(R.string.APP_name)}" + "_chat_backup_" + dateFullFormat.format(
                            Date()
                        ) + ".zip"
                    )
                    file.renameTo(newFile)

                    driveHelper?.createFolderAndBackup(newFile.absolutePath)
                }
            })
    }
}
