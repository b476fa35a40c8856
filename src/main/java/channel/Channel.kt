package channel

interface MethodHandler {
    fun onMethodCall(call: MethodInvocation, result: MethodResult)
}

// A call from the Flutter side, with its arguments by key.
class MethodInvocation(@JvmField val method: String, @JvmField val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

interface MessageReply {
    fun onEvent(message: Any?)
}
