/*
 * Asks the location manager for GPS updates delivered on the main looper and passes each fix to a
 * callback; also wraps a method result for a location service status reply.
 */
package geolocation

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Looper
import channel.MethodResult
import location.PositionCallback

// Hands each GPS position to its callback.
class LocationClient(
    private val locationManager: LocationManager,
    @JvmField val locationRequest: LocationRequest,
    private val callback: PositionCallback
) : LocationListener {

    fun startUpdates(request: LocationRequest) {
        // Interval and minimum distance come from the argument; fixes arrive only once the main
        // looper runs.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, request.minUpdateDistanceMeters, this, Looper.getMainLooper())
    }

    override fun onLocationChanged(location: Location) {
        callback.onPosition(location)
    }
}

class ServiceStatusRequest(@JvmField val result: MethodResult)
