/*
 * Maps one input, possibly null, to a later-completing result or null.
 */
package transforms

import futures.FutureResult

interface AsyncTransform {
    fun applyAsync(input: Any?): FutureResult?
}
