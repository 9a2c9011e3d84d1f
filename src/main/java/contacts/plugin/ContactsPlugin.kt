package contacts.plugin

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import app.contacts2.ContactEventTask
import app.contacts2.ContactWatcher
import app.contacts2.StateListener
import contacts.snapshot.ContactHashSnapshot
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The contacts plug-in: each call of its channel runs, off the main thread, in the handler of its method; "pick"
 * opens the system's contact picker. Its event channel tells a listener which contacts were added, updated or removed.
 */
class ContactsPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    PluginRegistry.ActivityResultListener {
    /**
     * A single thread runs every handler and the listen baseline, so calls run one at a time in
     * arrival order and never on the main thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var channel: MethodChannel
    private lateinit var events: EventChannel
    private lateinit var handlers: ContactsHandlers
    private lateinit var watcher: ContactWatcher
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * onActivityResult answers the pick only for results with this request code, 2.
     */
    private val pickRequest = PickContactRequest(2)
    /** The pick call that the picker's result answers. */
    private var pickResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        handlers = ContactsHandlers(binding.applicationContext, executor)
        channel = MethodChannel(binding.binaryMessenger, "contacts")
        channel.setMethodCallHandler(this)
        // The watcher's own scheduler; it is shut down on detach together with executor.
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        watcher = ContactWatcher(binding.applicationContext, executor, mainHandler, scheduler, true, null)
        events = EventChannel(binding.binaryMessenger, "contacts/events")
        events.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        // Unregisters the observer and clears the sink just as a cancel would, so a stream still
        // open at detach leaves no observer behind.
        onCancel(null)
        watcher.scheduler?.shutdown()
        // Comes after the method handler is cleared, so no new call reaches execute, which throws
        // once the executor is shut down.
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Answered on the calling thread, because the picker needs the activity rather than the
        // executor.
        if (call.method == "pick") return pick(result)
        // An unknown method is answered at once without using the executor.
        val handler = handlers.handlerMap[call.method] ?: return result.notImplemented()
        executor.execute {
            // A handler that throws still gets its call answered, as an error carrying the
            // exception's message.
            try {
                handler.onMethodCall(call, result)
            } catch (e: Exception) {
                // Exceptions without a message fall back to toString, so the error always has
                // text.
                handler.error(result, e.message ?: e.toString())
            }
        }
    }

    private fun pick(result: MethodChannel.Result) {
        val activity = activityBinding?.activity
        if (activity == null) {
            // Without an activity the picker cannot open, so the call is answered with an error.
            mainHandler.post(ContactEventTask(result, 11, "No activity available"))
            return
        }
        // Stored before the picker is opened, so onActivityResult can find it.
        pickResult = result
        mainHandler.post(ContactEventTask(activity, 2, pickRequest))
    }

    /** Answers the pick with the picked contact's id, the last segment of the result's URI; null when cancelled. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false passes other request codes on to other listeners.
        if (requestCode != pickRequest.requestCode) return false
        // A cancelled pick, or a result without a URI, answers null; for a URI ending in
        // /contacts/42 the answer is "42".
        pickResult?.success(if (resultCode == Activity.RESULT_OK) data?.data?.lastPathSegment else null)
        // Cleared so that a repeated result cannot answer the same call twice.
        pickResult = null
        return true
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        watcher.eventSink = events
        // The baseline is read before listen returns, so a change made straight after it is sent.
        watcher.lastHashes = executor.submit<Map<String, Int>> { (watcher.snapshot.value as ContactHashSnapshot).hashes() }.get()
        // Registered last, after the baseline is read; true also reports changes under descendant
        // URIs.
        watcher.resultCallback = StateListener(watcher).also {
            watcher.context.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, it)
        }
    }

    override fun onCancel(arguments: Any?) {
        // Does nothing when no observer is registered, so detach can follow an earlier cancel.
        watcher.resultCallback?.let(watcher.context.contentResolver::unregisterContentObserver)
        watcher.resultCallback = null
        // A pending check is cancelled without interrupting one that is already running.
        watcher.pendingFuture?.cancel(false)
        watcher.eventSink = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The permission handler needs the activity to request permissions.
        handlers.permissionHandler.activityBinding = binding
        activityBinding = binding
        // The pick result arrives only through this listener.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        handlers.permissionHandler.activityBinding = null
        // Removed from the old binding, because a reattach adds it to the new one.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    /**
     * A configuration change brings a new binding, which is wired up like a first attach.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
}
