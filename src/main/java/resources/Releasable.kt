/*
 * An object with one close method and no result.
 */
package resources

interface Releasable {
    fun close()
}
