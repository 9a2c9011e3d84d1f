package contacts.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The contacts plug-in: each call of its channel runs, off the main thread, in the handler of its method. */
class ContactsPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var channel: MethodChannel
    private lateinit var handlers: ContactsHandlers

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        handlers = ContactsHandlers(binding.applicationContext, executor)
        channel = MethodChannel(binding.binaryMessenger, "contacts")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers.handlerMap[call.method] ?: return result.notImplemented()
        executor.execute {
            try {
                handler.onMethodCall(call, result)
            } catch (e: Exception) {
                handler.error(result, e.message ?: e.toString())
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        handlers.permissionHandler.activityBinding = binding
    }

    override fun onDetachedFromActivity() {
        handlers.permissionHandler.activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
}
