/*
 * Declares a completer whose first set wins and whose later sets are ignored, plus an interface
 * mapping a completer to a listener.
 */
package completion

interface CompleterResolver {
    fun getResultListener(completer: ResultCompleter): Any?
}

// Completes once with a value.
class ResultCompleter {
    @Volatile @JvmField var isDone = false
    @Volatile @JvmField var value: Any? = null

    @Synchronized
    fun set(value: Any?) {
        if (!isDone) {
            this.value = value
            isDone = true
        }
    }
}
