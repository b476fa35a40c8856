/*
 * Receives one Boolean; tests feed it a reply's handled flag.
 */
package app.plugin

interface KeyEventResponder {
    fun onResult(handled: Boolean)
}
