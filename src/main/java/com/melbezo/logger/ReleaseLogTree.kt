/*
 * A Timber tree for release builds that drops messages below a minimum priority, WARN by default,
 * and writes the rest to Logcat. A message shorter than 4000 characters goes out in one call.
 * Longer messages are split at newlines, and any line that is still too long is cut into
 * 4000-character pieces. ASSERT goes through Log.wtf and the other priorities go through
 * Log.println.
 */
package com.melbezo.logger

import android.annotation.SuppressLint
import android.util.Log
import androidx.annotation.Keep
import timber.log.Timber

@Keep
class ReleaseLogTree(private val minLogLevel: Int = Log.WARN) : Timber.Tree() {

    companion object {
        private const val MAX_LOG_LENGTH = 4000
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority >= minLogLevel
    }

    @SuppressLint("LogNotTimber")
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (isLoggable(tag, priority)) {
            // Message is short enough, doesn't need to be broken into chunks
            val messageLength = message.length
            // The check is strictly less than, so a message of exactly 4000 characters takes the
            // splitting path.
            if (messageLength < MAX_LOG_LENGTH) {
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, message)
                } else {
                    Log.println(priority, tag, message)
                }

                return
            }

            // Split by line, then ensure each line can fit into Log's maximum length.
            var i = 0
            while (i < messageLength) {
                var newline = message.indexOf('\n', i)
                // With no newline left, the rest of the message is treated as one line.
                newline = if (newline != -1) newline else messageLength
                // For example, a 9000-character line starting at i=0 is emitted as [0,4000),
                // [4000,8000) and [8000,9000).
                do {
                    val end = Math.min(newline, i + MAX_LOG_LENGTH)
                    val part = message.substring(i, end)
                    if (priority == Log.ASSERT) {
                        Log.wtf(tag, part)
                    } else {
                        Log.println(priority, tag, part)
                    }
                    i = end
                } while (i < newline)
                // Steps over the newline itself so the next chunk does not begin with it.
                i++
            }
        }
    }

}
