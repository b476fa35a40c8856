/*
 * Passes a tag and message straight to Android's error and warning logs.
 */
package logging

import android.util.Log

object AppLog {
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
