/*
 * Answers a channel call with the default contacts account as a map, or null when
 * `getDefaultAccount` returns none; the call's arguments are never read.
 */
package app.accounts

import android.content.Context
import core.BaseChannelHandler
import contacts.getDefaultAccount
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class AccountLookupHandler(context: Context, service: ExecutorService) :
    BaseChannelHandler(context, service) {
    override fun onMethodCall(
        call: MethodCall, result: MethodChannel.Result
    ) {
        val resolver = context.contentResolver
        val account = resolver.getDefaultAccount()
        reply(result, account?.toMap())
    }
}
