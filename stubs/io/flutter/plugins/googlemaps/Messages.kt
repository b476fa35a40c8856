// Stand-in for the Maps plugin's messages: its error and its reply.
package io.flutter.plugins.googlemaps

class Messages {
    class FlutterError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Throwable(message)

    interface Result<T> {
        fun success(result: T)
        fun error(error: Throwable)
    }
}
