/*
 * Copies a pending session config into an applied one, holds a waiter's completer, and keeps a
 * bounded image queue that closes the oldest image once it is over capacity.
 */
package session

import completion.ResultCompleter
import java.util.concurrent.Executor

class SessionUpdater(@JvmField val executor: Executor) {
    @JvmField var sessionConfig: Any? = null
    @JvmField var appliedConfig: Any? = null

    fun updateSessionConfig() {
        appliedConfig = sessionConfig
    }
}

class CompletionWaiter {
    @JvmField var completer: ResultCompleter? = null
}

class ZslImageControl(capacity: Int) {
    @JvmField val ringBuffer = RingBuffer(capacity)

    class RingBuffer(private val capacity: Int) {
        @JvmField val images = ArrayDeque<AutoCloseable>()

        @Synchronized
        fun enqueue(image: AutoCloseable) {
            images.addLast(image)
            // With capacity 2, a third image removes and closes the first; with capacity 0, each
            // image is closed at once.
            if (images.size > capacity) {
                images.removeFirst().close()
            }
        }
    }
}
