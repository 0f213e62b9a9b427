/*
 * Copies the content behind a Uri into a new temporary zip file in the given cache directory and
 * returns it. The copy is read through the caller's ContentResolver, so it works for content Uris
 * as well as file Uris.
 */
package com.belbelio.android.util

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FileHelper {
    companion object {

        private fun copyInputStreamToFile(file: File, inputStream: InputStream) {
            // Closes both streams even when copying throws.
            inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
        }
        
        @JvmStatic
        fun createTempFile(uri: Uri?, contentResolver: ContentResolver, cacheDir: File): File? {
            uri?.let { uri ->
                val inputStream = contentResolver.openInputStream(uri)
                inputStream?.let {
                    val destinationFile = try {
                        // The temp file gets a generated name between "temp_" and ".zip", so calls
                        // do not overwrite each other.
                        File.createTempFile("temp_", ".zip", cacheDir)
                    } catch (e: Throwable) {
                        // The stream is closed here because copyInputStreamToFile, which closes it
                        // otherwise, is never reached.
                        inputStream.close()
                        throw e
                    }
                    copyInputStreamToFile(destinationFile, inputStream)
                    return destinationFile
                }
            }
            return null
        }


    }
}
