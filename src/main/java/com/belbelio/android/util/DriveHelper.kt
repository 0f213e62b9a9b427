/*
 * Wraps a Drive client authorised for the last signed-in Google account and keeps chat backups in
 * a folder tree <appName>/<number>, where appName is the app name plus "-Backups" and number is
 * the registered phone number. Every Drive request runs as a Task on one single-thread executor,
 * so requests from one helper run one at a time in submission order. getBackupFolderId finds or
 * creates both folders and caches the id in folderId, which createFile and saveFile use as the
 * parent, so they must run after it is set. The public methods upload a zip into that folder, list
 * its contents and download a file by id into the app's files directory.
 */
package com.belbelio.android.util

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.belbelio.android.R
import com.belbelio.android.config.DemoAppConfig
import com.jaltebex.VykeApplication
import com.zalteria.sdk.android.ZalteriaSDK
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DriveHelper (
    private var context: Context,
    private var drive: Drive,
    private var appName: String,
    private var number: String
) {
    /**
     * One thread, so queued Drive calls never overlap. Task listeners added without an executor
     * run on the main thread, so callbacks passed to getBackupFolderId run there.
     */
    private val mExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Null until getBackupFolderId finds or creates the number folder; it is read inside executor
     * tasks when they run.
     */
    private var folderId: String? = null


    companion object {
        /**
         * Returns null when no Google account is signed in. The DRIVE_FILE scope limits the client
         * to files this app created or opened.
         */
        fun getDriveHelper(context: Context): DriveHelper? {
            val googleAccount = GoogleSignIn.getLastSignedInAccount(context) ?: return null
            val googleAccountCredential =
                GoogleAccountCredential.usingOAuth2(
                    context, Collections.singleton(DriveScopes.DRIVE_FILE)
                )
            googleAccountCredential.selectedAccount = googleAccount.account
            val googleDriveService = Drive.Builder(
                NetHttpTransport(),
                GsonFactory(),
                googleAccountCredential
            )
                .setApplicationName(context.getString(R.string.APP_name))
                .setRootUrl(DemoAppConfig().driveRootUrl)
                .build()
            val appName = context.getString(R.string.APP_name) + "-Backups"
            // Becomes the name of the per-user subfolder under the base folder.
            val number = ZalteriaSDK.getAccountManager().registeredPhoneNumber
            return DriveHelper(context, googleDriveService, appName, number)
        }
    }

    /**
     * Create base folder in google drive
     */
    private fun createBaseFileName(): Task<String> {
        val folderName = appName
        // A null parent makes Drive create the folder in the account's root.
        return createFolder(folderName, null)
    }

    /**
     * Finds or creates <appName>/<number>, caches its id in folderId, then calls function.
     * Function is called with null when any step fails.
     */
    private fun getBackupFolderId(function: (fileId: String?) -> Unit) {
        // With no parent id, the lookup matches a folder of that name anywhere in the account.
        val baseDirCheckTask = hasFile(appName, null)
        baseDirCheckTask.addOnSuccessListener { baseId ->
            if (baseId == null || baseId.isEmpty()) {
                // Base folder missing: create it, then create the number folder inside it.
                createBaseFileName().addOnSuccessListener { base ->
                    createFolder(number, base).addOnSuccessListener { numberFolderId ->
                        folderId = numberFolderId
                        function(numberFolderId)
                    }.addOnFailureListener { function(null) }
                }.addOnFailureListener { println("Root folder creation failed"); function(null) }
            } else {
                // Base folder exists: look for the number folder directly inside it and create it
                // if absent.
                hasFile(number, baseId).addOnSuccessListener { numberFolderId ->
                    if (numberFolderId == null || numberFolderId.isEmpty()) {
                        createFolder(number, baseId).addOnSuccessListener { numberFolderId ->
                            folderId = numberFolderId
                            function(numberFolderId)
                        }.addOnFailureListener { function(null) }
                    } else {
                        // An existing folder is reused, so repeated backups go to the same place.
                        folderId = numberFolderId
                        function(numberFolderId)
                    }

                }.addOnFailureListener { function(null) }
            }
        }.addOnFailureListener { function(null) }


    }

    /**
     * Create file in google drive
     */
    private fun createFile(name: String, mimeType: String = "text/plain"): Task<String> {
        return Tasks.call(mExecutor) {
            val metadata = com.google.api.services.drive.model.File()
                .setParents(listOf(folderId))
                .setMimeType(mimeType)
                .setName(name)
            // folderId is read when the task runs, not when createFile is called.
            drive.files().create(metadata).execute().id
        }

    }

    /**
     * Create folder in google drive
     */
    private fun createFolder(name: String, parent: String?): Task<String> {
        return Tasks.call(mExecutor) {
            val metadata = com.google.api.services.drive.model.File().apply {
                this.name = name
                if (parent != null){
                    this.parents = listOf(parent)
                }
                this.mimeType = "application/vnd.google-apps.folder"
            }
            // setFields("id") limits the response to the id; a null response becomes an
            // IOException, which fails the Task.
            val googleFile = drive.files().create(metadata).setFields("id").execute() ?: throw IOException("Null result when requesting file creation.")
            googleFile.id
        }
    }

    /**
     * Find a file by name in google drive, optionally inside a parent folder
     */
    private fun hasFile(name: String?, gDriveDirectoryId: String?): Task<String?> {
        return Tasks.call(mExecutor) {
            var result: String? = null
            // The query matches the exact name and skips trashed items.
            var query = "name = \'$name\' and trashed = false"
            if (gDriveDirectoryId != null) {
                // Restricts the match to direct children of that folder.
                query += " and \'$gDriveDirectoryId\' in parents"
            }
            val fileList =
                drive.files().list().setQ(query).setPageSize(1).execute()
            for (file in fileList.files) {
                result = file.id
            }
            fileList.clear()
            result

        }
    }

    /**
     * Upload file to the backup folder
     */
    private fun saveFile(filePath: String, mimeType: String = "application/zip"): Task<Unit> {
        // Uploads the zip into folderId and, on a non-null result, sends a local "BackUp"
        // broadcast carrying the Drive file name and stores the current time in milliseconds under
        // KEY_LAST_BACKUP_SYNC_TIME.
        return Tasks.call(mExecutor) {
            val zipFile = java.io.File(filePath)
            System.out.println("zipFile file path " + zipFile.absolutePath)
            val fileName = zipFile.name
            val file = FileContent(mimeType, zipFile)
            val fileMetaData = com.google.api.services.drive.model.File().apply{
            this.parents = listOf(folderId)
            this.mimeType = mimeType
            this.name = fileName
            }
            // Passing FileContent makes this create call upload the file bytes along with the
            // metadata.
            val driveFile = drive.files().create(fileMetaData, file).execute()
            if (driveFile != null){
                Log.d("MMM", "saveFile() called $driveFile")
                Log.d("MM", "saveFile: ${driveFile.name}")
                val intent = Intent()
                intent.action = "BackUp"
                intent.putExtra("name", driveFile.name)
                LocalBroadcastManager.getInstance(VykeApplication.getApplication())
                    .sendBroadcast(intent)
                ZalteriaPreferenceUtil.getInstance().setLongValue("KEY_LAST_BACKUP_SYNC_TIME", System.currentTimeMillis())
            }
        }
    }


    /**
     * When the folder cannot be found or created, nothing is uploaded and no error reaches the
     * caller.
     */
    fun createFolderAndBackup(file : String){
        getBackupFolderId {
            if (it != null){
                saveFile(file)
            }
        }
    }

    /**
     * Lists up to 100 files in the backup folder. resultFile gets the list on the executor thread,
     * or null when folder lookup or the listing fails.
     */
    fun getListOfFileFromDrive(resultFile : (list : List<com.google.api.services.drive.model.File>?) -> Unit){
        getBackupFolderId {
            if (it != null){
                Tasks.call(mExecutor) {
                    val query = "\'$it\' in parents"
                    val fileList = drive.files().list().setQ(query).setPageSize(100).execute()
                    fileList.files.forEach {
                        System.out.println("file details : " + it.name)
                        System.out.println("file details : " + it.id)
                    }
                    resultFile(fileList.files)
                    fileList.files
                }.addOnFailureListener { resultFile(null) }
            }else {
                resultFile(null)
            }
        }
    }

    fun getZipFile(fileId :String): Task<java.io.File>{
        return Tasks.call(mExecutor) {
            // Unique per call through the millisecond timestamp, e.g. Chat plus the current millis
            // plus .zip inside filesDir.
            val zipFile  = java.io.File(context.filesDir.absolutePath + java.io.File.separator + "Chat"+System.currentTimeMillis()+".zip")
            val outputStream = FileOutputStream(zipFile)
            // use closes the stream even if the download throws; the exception then fails the
            // returned Task.
            outputStream.use { drive.files().get(fileId).executeMediaAndDownloadTo(it) }
            System.out.println("file paths " + zipFile.absolutePath)
            System.out.println("file paths " + zipFile.length())
            zipFile
        }
    }

    /**
     * Same download as getZipFile but on the calling thread; IO errors propagate to the caller and
     * resultFile is called only after a completed download.
     */
    @Throws(IOException::class)
    fun getZipFile1(fileId :String, resultFile : (zipFile : java.io.File?) -> Unit){
            System.out.println("fileId " + fileId)
            val zipFile  = java.io.File(context.filesDir.absolutePath + java.io.File.separator + "Chat"+System.currentTimeMillis()+".zip")
            val outputStream = FileOutputStream(zipFile)
            outputStream.use { drive.files().get(fileId).executeMediaAndDownloadTo(it) }
            System.out.println("file paths " + zipFile.absolutePath)
            System.out.println("file paths " + zipFile.length())
        resultFile(zipFile)
    }
}
