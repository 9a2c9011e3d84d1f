package app.accounts

import android.content.Context
import core.BaseChannelHandler
import contacts.getDefaultAccount
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.Serializable
import java.util.concurrent.ExecutorService

/**
 * Replies with the default contacts account as a map, or null when there is none.
 */
class AccountLookupHandler(context: Context, service: ExecutorService) :
    BaseChannelHandler(context, service) {
    override fun onMethodCall(
        call: MethodCall, result: MethodChannel.Result
    ) {
        val resolver = context.contentResolver
        val account = resolver.getDefaultAccount()
        // The cast lets a null account reach the reply unchanged.
        reply(result, account?.toMap() as Serializable?)
    }
}
