package core

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.contacts2.ContactEventTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

/**
 * A handler of one method of the contacts plug-in. Subclasses override [onMethodCall] or [handle];
 * the plug-in runs them on [executor]. Answers are posted to the main thread, where Flutter expects
 * them; an error goes there as ContactEventTask kind 11.
 */
abstract class BaseChannelHandler(val context: Context, val executor: ExecutorService) {
    /**
     * Every answer is posted through this handler, because a Result must be answered on the main
     * thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    open fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = handle(call, result)

    /**
     * A subclass that overrides neither method throws here, and the plug-in turns that into an
     * error reply.
     */
    open fun handle(call: MethodCall, result: MethodChannel.Result): Unit = throw NotImplementedError(call.method)

    /**
     * Posts rather than answering directly, because handlers run on the executor.
     */
    fun success(result: MethodChannel.Result, value: Any?) {
        mainHandler.post { result.success(value) }
    }

    fun reply(result: MethodChannel.Result, value: Any?) = success(result, value)

    fun sendResult(result: MethodChannel.Result, value: Any?) = success(result, value)

    fun error(result: MethodChannel.Result, message: String) {
        mainHandler.post(ContactEventTask(result, 11, message))
    }

    fun fail(result: MethodChannel.Result, message: String) = error(result, message)
}
