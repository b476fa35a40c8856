/*
 * Maps any input, null included, to a MappedValue or null.
 */
package functions

import mapping.MappedValue

interface ValueFunction {
    fun apply(input: Any?): MappedValue?
}
