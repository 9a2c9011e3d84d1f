package host

import android.os.Looper
import com.moghalis.smsprovider.MainActivity
import hoststubs.MediaProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the Dart side of the app under Robolectric: installs the host's stand-in providers, starts
 * MainActivity, sends calls through the channels it opened and hears what it sends back.
 */
class DartSide(intent: android.content.Intent? = null) {
    /** A channel's answer to one call, as the Dart side receives it. */
    data class Answer(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null, val notImplemented: Boolean = false) {
        override fun toString() = when {
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> toJson(value)
        }
    }

    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val messenger: BinaryMessenger
    /** Native-to-Dart calls and events, as "CHANNEL METHOD JSON", in the order they came. */
    val heard = mutableListOf<String>()

    init {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        Robolectric.setupContentProvider(hoststubs.ContactsProvider::class.java, "com.android.contacts")
        Robolectric.setupContentProvider(hoststubs.BlockedNumberProvider::class.java, "com.android.blockednumber")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.dartReceiver = BinaryMessenger.DartReceiver { channel, method, arguments ->
            heard.add("$channel $method ${toJson(arguments)}")
        }
    }

    /** Sends one call and waits for its answer, running the main thread meanwhile. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMillis: Long = 10_000): Answer {
        var answer: Answer? = null
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = Answer(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Answer(null, errorCode, errorMessage) }
            override fun notImplemented() { answer = Answer(null, notImplemented = true) }
        })
        val end = System.currentTimeMillis() + timeoutMillis
        while (answer == null && System.currentTimeMillis() < end) runMainThread()
        return answer ?: throw AssertionError("no answer to $channel $method within $timeoutMillis ms")
    }

    /** Runs what is due on the main thread, after a short wait for background work. */
    fun runMainThread(waitMillis: Long = 5) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(waitMillis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value).toString()
        }

        /** JSON text as the Dart side's codec would hand it over: maps, lists, strings, numbers. */
        fun fromJson(text: String?): Any? = if (text.isNullOrBlank()) null else plain(org.json.JSONTokener(text).nextValue())

        private fun plain(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            else -> value
        }
    }
}
