/*
 * Builds timestamped log file names and finds the directory they belong in. generateFile joins a
 * parent directory, or the internal logs folder from getRootFile, with a name from fileName, which
 * combines the app label and the current time. Only directories are created, never the log file
 * itself.
 */
package com.melbezo.logger

import android.content.Context
import androidx.annotation.Keep
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Keep
fun fileName(context: Context): String {
    val fileNameFormat = "yyyy-MM-dd-HHmmss_SSS"

    // Locale.US keeps the digits ASCII on every device locale.
    val timeNow = SimpleDateFormat(fileNameFormat, Locale.US).format(Date(System.currentTimeMillis()))

    val fileNamePrefix = appName(context)
    return "${fileNamePrefix}_$timeNow.log"
}

@Keep
fun generateFile(context: Context, parentFile: File? = null): File? {
    val rootPath = parentFile ?: getRootFile(context)

    // The File is only a path, and callers create or open it.
    return if (rootPath != null) File(rootPath, fileName(context)) else null
}

internal fun getRootFile(context: Context): File? {
    var file = context.filesDir
    var rootPath: File? = file
    // If the logs subfolder can't be made, filesDir is returned instead, and the same happens when
    // filesDir itself can't be made.
    if (file.exists() || file.mkdirs()) {
        file = File(file, "logs")

        if (file.exists() || file.mkdirs()) {
            rootPath = file
        } else {
            rootPath = context.filesDir
        }
    }
    return rootPath
}

fun getRootLogFile(context: Context): File? {
    return getRootFile(context)
}

/** The app's label, the prefix of its log file names. */
@Keep
fun appName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()

/**
 * JvmName keeps this extension from clashing with appName(Context), because both compile to a
 * static method taking a Context.
 */
@Keep
@JvmName("appNameOf")
fun Context.appName(): String = appName(this)
