/*
 * Deletes one contact by appending the "id" argument to the contacts content URI, deleting that
 * URI through the content resolver, and replying with a null success.
 */
package app.contacts

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import core.BaseChannelHandler

/**
 * Handles deleting a contact
 */
class DeleteContactHandler(
    context: Context,
    executor: ExecutorService
) : BaseChannelHandler(context, executor) {
    
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // A missing "id" throws here, before anything is deleted.
            val contactId = call.argument<String>("id")!!
            
            // Delete the contact
            val contentResolver = context.contentResolver
            val contactUri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_URI,
                contactId
            )
            contentResolver.delete(
                contactUri,
                null,
                null
            )

            // Success is sent whatever count delete returns, including zero when no contact had
            // that ID.
            success(result, null)
    }
}
