/*
 * Updates one contact from a map sent over the channel. It requires an ID and metadata listing at
 * least one property, finds the contact's raw contacts, and reloads the stored contact with just
 * those properties. It then picks a target raw contact and applies the operations from
 * ContactHandlerOperations in batches. Finally it writes a new photo to that raw contact, or
 * clears the stored photo records when the incoming contact has no photo but the stored one had.
 */
package app.contacts

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.media.session.ContactHandlerOperations
import contacts.findPreferredRawContactId
import contacts.getDefaultAccount
import contacts.LoaderHelper.loadContact
import contacts.queryRawContactIdsByContact
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import util.contactFromMap
import util.updatePhotoRecords
import core.BaseChannelHandler

/**
 * Handles updating a contact
 */
class UpdateContactHandler(
    context: Context,
    executor: ExecutorService
) : BaseChannelHandler(context, executor) {
    
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // The "contact" argument must be present; a missing map throws before any check runs.
            val contact = contactFromMap(call.argument<Map<String, Any?>>("contact")!!)
            
            val contactId = contact.id
            // A missing ID is answered with a channel error, while missing metadata or empty
            // properties below throw an exception instead.
            if (contactId == null) {
                error(result, "Contact ID is required for update")
                return
            }
            
            // Validate that contact has metadata and properties
            val metadata = contact.metadata
                ?: throw IllegalStateException("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.")
            
            // These metadata properties decide both what is reloaded from the provider and what is
            // passed to updateOperations.
            val requestedProperties = metadata.properties
            if (requestedProperties.isEmpty()) {
                throw IllegalStateException("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.")
            }
            
            val contentResolver = context.contentResolver
            
            // Get raw contact IDs for this contact
            val rawContactIds = queryRawContactIdsByContact(contentResolver, contactId, null)
            // Without raw contacts there is nothing to write to, so the call stops before any
            // operation is built.
            if (rawContactIds.isEmpty()) {
                error(result, "No raw contacts found for contact: $contactId")
                return
            }
            
            // Load the existing contact with the requested properties
            val existingContact = loadContact(contentResolver, contactId, requestedProperties, null, rawContactIds, false)
            if (existingContact == null) {
                error(result, "Contact not found: $contactId")
                return
            }
            
            // The default account is passed as a lambda, so it is queried only if
            // findPreferredRawContactId invokes it.
            val rawId = findPreferredRawContactId(contentResolver, existingContact, contactId, rawContactIds, { contentResolver.getDefaultAccount() })
            
            // Prepare operations
            val operations = ContactHandlerOperations.updateOperations(contentResolver, existingContact, contact, requestedProperties, rawId)
            
            if (operations.isNotEmpty()) {
                // Each chunk of up to 200 operations goes to its own applyBatch call. If a later
                // chunk throws, the earlier chunks have already been applied.
                operations.chunked(200).forEach { chunk ->
                    contentResolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(chunk))
                }
            }
            
            // Write the new photo, or clear the existing one
            val photoBytes = contact.photo?.fullSize ?: contact.photo?.thumbnail
            if (photoBytes != null) {
                // Insert/update photo
                val photoUri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(
                        ContactsContract.RawContacts.CONTENT_URI,
                        rawId
                    ),
                    ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
                )
                // Opens the chosen raw contact's display photo in read-write mode. If the resolver
                // returns null, the photo is skipped without an error.
                val photoFd = contentResolver.openAssetFileDescriptor(photoUri, "rw")
                photoFd?.use { fd ->
                    fd.createOutputStream().use { output ->
                        output.write(photoBytes)
                    }
                }
            } else {
                val existingPhoto = existingContact.photo
                // Clearing happens only when the stored contact had a photo. With no new photo and
                // no old one, nothing more is done.
                if (existingPhoto?.thumbnail != null || existingPhoto?.fullSize != null) {
                    // For a non-numeric ID, toLong throws here, after the data operations have
                    // already been applied.
                    updatePhotoRecords(contentResolver, contactId.toLong(), rawContactIds)
                }
            }

            success(result, null)
    }
}
