/*
 * A Timber debug tree that appends the caller's source line number to automatic tags and, on some
 * manufacturers' devices, raises low priorities to ERROR before Timber's default logging runs.
 */
package com.melbezo.logger

import android.os.Build
import android.util.Log
import androidx.annotation.Keep
import timber.log.Timber

@Keep
internal class DebugLogTree : Timber.DebugTree() {

    public override fun createStackElementTag(element: StackTraceElement): String? {
        return (super.createStackElementTag(element) + '@' + element.lineNumber)
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        var logPriority = priority
        // These manufacturers hide low-priority logs, so raise them to ERROR
        val brand = Build.MANUFACTURER
        // The match is exact and case-sensitive, and WARN and ASSERT are left unchanged.
        if (brand == "HUAWEI" || brand == "samsung") {
            if (logPriority == Log.VERBOSE || logPriority == Log.INFO || logPriority == Log.DEBUG) {
                logPriority = Log.ERROR
            }
        }
        super.log(logPriority, tag, message, t)
    }

}
