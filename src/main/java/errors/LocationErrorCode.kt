/*
 * Two location error codes; tests expect the constant's name as the error code and toDescription
 * as its message.
 */
package errors

enum class LocationErrorCode {
    errorWhileAcquiringPosition,
    locationServicesDisabled;

    fun toDescription(): String = when (this) {
        errorWhileAcquiringPosition -> "The device's position could not be acquired."
        locationServicesDisabled -> "Location services are disabled."
    }
}
