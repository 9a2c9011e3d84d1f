/*
 * Inserts one contact from a Flutter method call into the Android contacts provider and answers
 * with its aggregate contact ID. It builds the raw contact operations, applies them in chunks of
 * 200 and reads the new raw contact ID from the first result. It then looks up that raw contact's
 * contact_id, applies an optional follow-up update and writes any photo.
 */
package app.contacts

import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.media.session.ContactHandlerOperations
import app.accounts.model.AccountInfo
import core.BaseChannelHandler
import core.getLongOrNull
import contacts.getDefaultAccount
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import mapping.toContact

class SingleContactInsertHandler(
    context: Context,
    executor: ExecutorService
) : BaseChannelHandler(context, executor) {
    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        // The contact argument is required; the !! throws if it is absent.
        val contact = call.argument<Map<String, Any?>?>("contact")!!.toContact()
        val accountParam = call.argument<Map<String, Any?>?>("account")
        // An explicit account needs both a non-empty name and a non-empty type; otherwise the
        // resolver's default account is used.
        val accountInfo = accountParam?.let { param ->
            val name = param["name"] as? String
            val type = param["type"] as? String
            if (name.isNullOrEmpty() || type.isNullOrEmpty()) {
                null
            } else {
                AccountInfo(type, name)
            }
        }
        val resolver = context.contentResolver
        val account = accountInfo ?: resolver.getDefaultAccount()
        // Positions start at 0 because these ops make up the whole list.
        val operations = ContactHandlerOperations.rawContactInserts(contact, account, 0, 0, null)
        val allResults = ArrayList<ContentProviderResult>()
        if (operations.isNotEmpty()) {
            operations.chunked(200).forEach { batch ->
                allResults.addAll(resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch)))
            }
        }
        // The first result is taken as the raw contact insert, which needs at least one operation;
        // a result without a URI makes the !! throw.
        val rawContactUri = allResults[0].uri!!
        val rawContactId = ContentUris.parseId(rawContactUri)
        val rawContactCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf("contact_id"), "_id = ?", arrayOf(rawContactId.toString()), null)
        val contactIdFromRaw = rawContactCursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getLongOrNull("contact_id")
            } else {
                null
            }
        }
        // contactIdFromRaw is null when the cursor is null, has no row or holds a null contact_id;
        // the raw contact stays inserted and an error is returned.
        if (contactIdFromRaw == null) {
            error(result, "Failed to get contact ID after creation")
            return
        }
        ContactHandlerOperations.contactOptionsUpdate(contactIdFromRaw, contact)?.let { update -> resolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(update)) }
        // The full-size photo is preferred over the thumbnail; it is written to the raw contact's
        // display photo and skipped when no descriptor is returned.
        val photoData = contact.photo?.let { it.fullSize ?: it.thumbnail }
        if (photoData != null) {
            val photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY)
            resolver.openAssetFileDescriptor(photoUri, "rw")?.use { descriptor ->
                descriptor.createOutputStream().use { it.write(photoData) }
            }
        }
        success(result, contactIdFromRaw.toString())
    }
}
