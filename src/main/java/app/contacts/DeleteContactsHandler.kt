/*
 * Deletes several contacts by removing every raw contact whose contact ID is in the given list. It
 * issues one delete per group of up to 900 IDs, with one bound "?" placeholder per ID. An empty
 * list, or one with no strings in it, gets a success reply without touching the provider. An
 * exception from any delete is reported as a channel error.
 */
package app.contacts

import android.content.Context
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import core.BaseChannelHandler

/**
 * Handles deleting multiple contacts
 */
class DeleteContactsHandler(
    context: Context,
    executor: ExecutorService
) : BaseChannelHandler(context, executor) {
    
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // Non-string entries are dropped without notice, so a list holding only numbers
            // behaves like an empty list.
            val contactIds = call.argument<Iterable<Any?>>("ids")!!.filterIsInstance<String>()
            
            if (contactIds.isEmpty()) {
                success(result, null)
                return
            }
            
            val contentResolver = context.contentResolver
            
            try {
                // Delete the raw contacts of the given contacts in batches of 900 IDs
                if (contactIds.isNotEmpty()) {
                    // Example: 2000 IDs make chunks of 900, 900 and 200, so three separate deletes
                    // run. Raw contacts removed by an earlier chunk stay removed if a later chunk
                    // throws.
                    contactIds.chunked(900).forEach { chunk ->
                        contentResolver.delete(
                            ContactsContract.RawContacts.CONTENT_URI,
                            "${ContactsContract.RawContacts.CONTACT_ID} IN (${chunk.joinToString(",") { "?" }})",
                            chunk.toTypedArray()
                        )
                    }
                }
                success(result, null)
            } catch (e: Exception) {
                error(result, "Failed to delete contacts: ${e.message}")
            }
    }
}
