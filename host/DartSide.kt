package host

import android.os.Looper
import android.telephony.SmsManager
import com.moghalis.smsprovider.MainActivity
import hoststubs.MediaProvider
import hoststubs.TelephonyProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSmsManager

/**
 * Plays the Dart side of the app under Robolectric: installs the host's stand-in providers, starts
 * MainActivity, sends calls through the channels it opened and hears what it sends back.
 */
class DartSide(intent: android.content.Intent? = null) {
    /** A channel's answer to one call, as the Dart side receives it. */
    data class Answer(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null, val notImplemented: Boolean = false) {
        /**
         * Not-implemented wins over an error. Only when neither holds is the value printed as
         * JSON.
         */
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
        // Providers are registered before the activity is built, so queries made while it starts
        // find them.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // Every media file the provider lists can be played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        Robolectric.setupContentProvider(TelephonyProvider::class.java, "sms;mms-sms")
        // This matches createForSubscriptionId(1) in sms, so the shadow read there is the one the
        // app sends with.
        ShadowSmsManager.setDefaultSmsSubscriptionId(1) // one SIM
        Robolectric.setupContentProvider(hoststubs.ContactsProvider::class.java, "com.android.contacts")
        Robolectric.setupContentProvider(hoststubs.BlockedNumberProvider::class.java, "com.android.blockednumber")
        // setup() brings the activity up to resumed, so the engine and its channels exist before
        // any call.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        // This fails at once if setup left the activity without an engine.
        messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Every message the app sends toward Dart is recorded in heard instead of going anywhere
        // else.
        messenger.dartReceiver = BinaryMessenger.DartReceiver { channel, method, arguments ->
            heard.add("$channel $method ${toJson(arguments)}")
        }
    }

    /** The shadow of the SmsManager that the app sends with. */
    val sms: ShadowSmsManager
        get() = shadowOf(activity.application.getSystemService(SmsManager::class.java).createForSubscriptionId(1))

    /** A call sent and, once [answer] is set, answered. */
    class Pending(val channel: String, val method: String) {
        // This is set by the result callbacks while the main thread runs, and stays null until
        // then.
        var answer: Answer? = null
    }

    /** Sends one call; its answer comes while the main thread runs. */
    fun send(channel: String, method: String, arguments: Any? = null): Pending {
        val pending = Pending(channel, method)
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { pending.answer = Answer(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { pending.answer = Answer(null, errorCode, errorMessage) }
            override fun notImplemented() { pending.answer = Answer(null, notImplemented = true) }
        })
        return pending
    }

    /** Runs the main thread until [done], or for at most [timeoutMillis]. */
    fun runUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        // The timeout is wall-clock time. Each round also sleeps about 5 ms in runMainThread.
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) runMainThread()
    }

    /** Sends one call and waits for its answer. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMillis: Long = 10_000): Answer {
        val pending = send(channel, method, arguments)
        runUntil(timeoutMillis) { pending.answer != null }
        // A call with no answer fails the run instead of returning null.
        return pending.answer ?: throw AssertionError("no answer to $channel $method within $timeoutMillis ms")
    }

    /** Runs what is due on the main thread, after a short wait for background work. */
    fun runMainThread(waitMillis: Long = 5) {
        // The first idle runs what is due. The sleep lets background threads post their work, and
        // the second idle runs what they posted.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(waitMillis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value).toString()
        }.replace("\\/", "/")

        /** JSON text as the Dart side's codec would hand it over: maps, lists, strings, numbers. */
        fun fromJson(text: String?): Any? = if (text.isNullOrBlank()) null else plain(org.json.JSONTokener(text).nextValue())

        private fun plain(value: Any?): Any? = when (value) {
            // JSON null, objects and arrays become null, Maps and Lists, recursively, as a codec
            // would deliver them.
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            else -> value
        }
    }
}
