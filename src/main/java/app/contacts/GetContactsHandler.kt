/*
 * Lists contacts by reading the requested properties, an optional filter map, an optional account
 * and an optional limit. These are handed to queryContactList, and the reply is the list of
 * resulting contact maps.
 */
package app.contacts

import android.content.Context
import app.accounts.model.AccountInfo
import contacts.LoaderHelper.queryContactList
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import core.BaseChannelHandler

/**
 * Handles querying all contacts
 */
class GetContactsHandler(
    context: Context,
    executor: ExecutorService
) : BaseChannelHandler(context, executor) {
    
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            val properties = call.argument<List<Any?>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
            val filter = call.argument<Map<String, Any?>>("filter")
            val accountMap = call.argument<Map<String, Any?>>("account")
            val accountName = accountMap?.get("name") as? String
            val accountType = accountMap?.get("type") as? String
            // Follows the same rule as the single-contact read: the account stays null unless both
            // name and type are non-empty strings.
            val account = if (accountName.isNullOrEmpty() || accountType.isNullOrEmpty()) {
                null
            } else {
                AccountInfo(accountType, accountName)
            }
            // The limit stays null when it is not sent and is passed on unchanged.
            val limit = call.argument<Int>("limit")
            
            val contentResolver = context.contentResolver
            val contacts = queryContactList(contentResolver, properties, filter, account, limit)
            
            // Convert contacts to maps
            val contactsList = contacts.map { it.toMap() }
            
            // An empty query result is returned as an empty list, not as an error.
            success(result, contactsList)
    }
}
