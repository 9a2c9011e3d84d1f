/*
 * Removes each string in the numbers list from the system blocked list and replies null when done;
 * entries that are not strings are skipped.
 */
package app.blocking

import android.content.Context
import android.provider.BlockedNumberContract
import core.BaseChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class UnblockNumbersHandler(context: Context, service: ExecutorService) :
    BaseChannelHandler(context, service) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        for (value in call.argument<Iterable<*>>("numbers")!!) {
            // The count that `unblock` returns is discarded, so a number that was never blocked
            // raises no error.
            if (value is String) BlockedNumberContract.unblock(context, value)
        }
        reply(result, null)
    }
}
