// Stand-in for Flutter's engine (no registry serves it): carries method calls and events between the
// Dart side (the start command's host, or a test) and the channels' handlers, as objects rather than bytes.
package io.flutter.plugin.common

class BinaryMessenger {
    /** What the Dart side hears: a native-to-Dart call or an event, on the channel it came from. */
    fun interface DartReceiver {
        fun receive(channel: String, method: String, arguments: Any?)
    }

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    var dartReceiver: DartReceiver? = null

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart to native: a channel with no handler answers notImplemented, as Flutter's does. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(call, reply)
    }

    /** Native to Dart. */
    fun sendToDart(channel: String, method: String, arguments: Any?) {
        dartReceiver?.receive(channel, method, arguments)
    }
}
