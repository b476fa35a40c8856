// Stand-in for the Maps plugin's error and its reply.
package io.flutter.plugins.googlemaps

class x(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Throwable(message)

interface z_2 {
    fun a(bytes: ByteArray)
    fun b(error: Throwable)
}
