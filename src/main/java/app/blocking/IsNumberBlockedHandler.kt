/*
 * Answers whether the single number argument is in the system blocked list, replying with the
 * Boolean from `BlockedNumberContract.isBlocked`.
 */
package app.blocking

import android.content.Context
import android.provider.BlockedNumberContract
import core.BaseChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class IsNumberBlockedHandler(context: Context, service: ExecutorService) :
    BaseChannelHandler(context, service) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing number argument makes `!!` throw before the lookup runs.
        val number = call.argument<String>("number")!!
        reply(result, BlockedNumberContract.isBlocked(context, number))
    }
}
