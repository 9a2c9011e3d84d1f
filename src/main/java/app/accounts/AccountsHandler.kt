/*
 * Replies to a channel call with every account `AccountManager` returns, each turned into a
 * type-and-name map through `AccountInfo`; the call's arguments are ignored.
 */
package app.accounts

import android.accounts.AccountManager
import android.content.Context
import core.BaseChannelHandler
import app.accounts.model.AccountInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class AccountsHandler(context: Context, service: ExecutorService) :
    BaseChannelHandler(context, service) {
    override fun onMethodCall(
        call: MethodCall, result: MethodChannel.Result
    ) {
        val manager = AccountManager.get(context)
        // An empty accounts array gives an empty list as the reply.
        val accounts = manager.getAccounts()
        reply(result, accounts.map { AccountInfo(it.type, it.name).toMap() })
    }
}
