package base

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

/**
 * A handler of one method of the ringtone channel. Calls run on [service]; answers are posted to
 * the main thread, where Flutter expects them.
 */
abstract class BaseChannelHandler(val context: Context, val service: ExecutorService) {
    /**
     * This is bound to the main looper when the handler is made, whatever thread builds it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    abstract fun onMethodCall(call: MethodCall, result: MethodChannel.Result)

    fun success(result: MethodChannel.Result, value: Any?) {
        // Posting lets success and error be called from service threads.
        mainHandler.post { result.success(value) }
    }

    fun error(result: MethodChannel.Result, message: String?) {
        // The error code is always "error" and no details are sent.
        mainHandler.post { result.error("error", message, null) }
    }
}
