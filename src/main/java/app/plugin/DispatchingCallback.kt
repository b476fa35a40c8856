package app.plugin

import android.view.Surface
import callbacks.ValueCallback

// A ValueCallback selected by kind; kind 3 releases its target Surface.
class DispatchingCallback(@JvmField val kind: Int, @JvmField val target: Any) : ValueCallback {
    override fun accept(value: Any?) {
        if (kind == 3) {
            (target as Surface).release()
        }
    }
}
