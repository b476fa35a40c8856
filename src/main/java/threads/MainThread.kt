/*
 * Throws off the main thread, including on threads with no looper.
 */
package threads

import android.os.Looper

object MainThread {
    fun check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("Not in application's main thread")
        }
    }
}
