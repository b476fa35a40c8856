/*
 * Receives either a location fix or a location error code.
 */
package location

import android.location.Location
import errors.LocationErrorCode

interface PositionCallback {
    fun onPosition(location: Location)
    fun onError(code: LocationErrorCode)
}
