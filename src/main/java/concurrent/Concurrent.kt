/*
 * Holds completers on targets for later use, and runs a session update that completes its
 * completer with the applied config.
 */
package concurrent

import completion.ResultCompleter
import session.SessionUpdater

class SettableResult {
    @JvmField var completer: ResultCompleter? = null
}

class SurfaceOutputHolder {
    @JvmField var closeCompleter: ResultCompleter? = null
}

// A task selected by kind; kind 23 applies a SessionUpdater's config.
class DispatchingTask(@JvmField val kind: Int, @JvmField val target: Any, @JvmField val completer: ResultCompleter) : Runnable {
    override fun run() {
        // Any other kind does nothing and leaves the completer unset.
        if (kind == 23) {
            val updater = target as SessionUpdater
            updater.updateSessionConfig()
            completer.set(updater.appliedConfig)
        }
    }
}
