// Stand-in for Flutter's engine (no registry serves it): a named stream of events. The Dart side
// sends "listen" and "cancel" on it; events go back as "success", "error" and "endOfStream".
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) return messenger.setMessageHandler(name, null)
        // This sink still sends after endOfStream or cancel; Flutter's drops such events.
        val sink = object : EventSink {
            override fun success(event: Any?) = messenger.sendToDart(name, "success", event)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                messenger.sendToDart(name, "error", listOf(errorCode, errorMessage, errorDetails))
            override fun endOfStream() = messenger.sendToDart(name, "endOfStream", null)
        }
        messenger.setMessageHandler(name) { call, result ->
            when (call.method) {
                "listen" -> handler.onListen(call.arguments, sink)
                "cancel" -> handler.onCancel(call.arguments)
                else -> return@setMessageHandler result.notImplemented()
            }
            result.success(null)
        }
    }
}
