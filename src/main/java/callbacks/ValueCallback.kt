/*
 * A single-method sink for any value, null included.
 */
package callbacks

interface ValueCallback {
    fun accept(value: Any?)
}
