package ringtone.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import ringtone.channel.PickRingtoneHandler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The ringtone plug-in: each call of its channel runs, off the main thread, in the handler of its method. */
class RingtonePlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * One thread: calls run one at a time in arrival order, so a slow handler delays every call
     * queued behind it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var channel: MethodChannel
    private lateinit var handlers: RingtoneHandlers
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Handlers exist before the channel takes calls, since onMethodCall reads the lateinit
        // field straight away.
        handlers = RingtoneHandlers(binding.applicationContext, executor)
        channel = MethodChannel(binding.binaryMessenger, "ringtone")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Queued calls still finish; the executor is not recreated here.
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // An unknown method is answered at once on the calling thread and never queued.
        val handler = handlers.handlers[call.method] ?: return result.notImplemented()
        executor.execute {
            try {
                handler.onMethodCall(call, result)
            } catch (e: Exception) {
                handler.error(result, e.message ?: e.toString())
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // The pick handler needs the activity to launch the picker; it is cleared again on detach.
        handlers.pickHandler.activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        handlers.pickHandler.activityBinding = null
    }

    /**
     * Config changes reuse the attach and detach path, so the result listener is removed and then
     * added again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    /**
     * The pick handler decides, by its request code, whether this result is its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?): Boolean =
        PickRingtoneHandler.onActivityResult(handlers.pickHandler, requestCode, resultCode, data)

}
