/*
 * Reads one contact for the channel. It parses the ID, the requested property names, an optional
 * account and optional raw contact IDs, and passes them all to loadContact. It replies with the
 * contact's map, or with an error when nothing comes back.
 */
package app.contacts

import android.content.Context
import app.accounts.model.AccountInfo
import contacts.LoaderHelper.loadContact
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import core.BaseChannelHandler

/**
 * Handles querying a single contact by ID
 */
class GetContactHandler(
    context: Context,
    executor: ExecutorService
) : BaseChannelHandler(context, executor) {
    
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        
            val contactId = call.argument<String>("id")!!
            // A missing "properties" argument becomes an empty set, non-strings are dropped, and
            // duplicate names collapse through toSet.
            val properties = call.argument<List<Any?>>("properties")?.filterIsInstance<String>()?.toSet() ?: emptySet()
            val accountMap = call.argument<Map<String, Any?>>("account")
            val accountName = accountMap?.get("name") as? String
            val accountType = accountMap?.get("type") as? String
            // An account is built only when both name and type are non-empty. For example, name
            // "a" with an empty type gives null, so no account is passed on.
            val account = if (accountName.isNullOrEmpty() || accountType.isNullOrEmpty()) {
                null
            } else {
                AccountInfo(accountType, accountName)
            }
            // Raw contact IDs come as Int or Long, whichever holds them; entries that are not numbers are dropped.
            val rawContactIds = call.argument<List<Any?>>("rawContactIds")?.filterIsInstance<Number>()?.map { it.toLong() }
            // Lookup defaults to false when the argument is absent.
            val lookup = call.argument<Boolean>("lookup") ?: false
            
            val contentResolver = context.contentResolver
            val contact = loadContact(contentResolver, contactId, properties, account, rawContactIds, lookup)
            
            if (contact != null) {
                // Convert contact to map
                success(result, contact.toMap())
            } else {
                // Any null from loadContact is reported as not found.
                error(result, "Contact with ID $contactId not found")
            }
    }
}
