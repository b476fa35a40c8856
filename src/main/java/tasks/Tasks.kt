/*
 * Listener interfaces for a finished task's success flag and result, a success value, and an
 * exception.
 */
package tasks

interface PendingTask {
    fun isSuccessful(): Boolean
    fun getResult(): Any?
}

interface CompletionListener {
    fun onLocationEvent(task: PendingTask)
}

interface SuccessListener {
    fun onLocationChanged(value: Any?)
}

interface FailureListener {
    fun onError(exception: Exception)
}
