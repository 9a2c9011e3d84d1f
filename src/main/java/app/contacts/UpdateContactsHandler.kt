/*
 * Updates many contacts in one call, following the single-contact flow but in batches. It converts
 * all maps, then requires every contact to carry an ID and the same non-empty metadata properties.
 * Raw contacts for all IDs are looked up in chunks of 900 through RawContactLookup, and the stored
 * contacts are loaded through queryRawDataRows and BatchLoader into a shared map. Update
 * operations are built per contact and applied in groups of up to 200 through a local
 * applyPending. Photo writes and clears are collected and run only after every data batch has
 * succeeded.
 */
package app.contacts

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.media.session.ContactHandlerOperations
import contacts.BatchLoader
import contacts.RawContactLookup
import contacts.ContactProjections.buildDataProjection
import contacts.ContactProjections.buildMimeTypes
import contacts.getDefaultAccount
import contacts.findPreferredRawContactId
import contacts.LoaderHelper.needsPhoto
import contacts.LoaderHelper.queryContacts as queryRawDataRows
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import model.Contact
import util.contactFromMap
import util.updatePhotoRecords
import core.BaseChannelHandler

/**
 * Handles updating multiple contacts
 */
class UpdateContactsHandler(
    context: Context,
    executor: ExecutorService
) : BaseChannelHandler(context, executor) {
    
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            // A missing "contacts" argument throws; an empty list passes through and ends in the
            // early success below.
            val contactsList = call.argument<List<Map<String, Any?>>>("contacts")!!
                
                val contentResolver = context.contentResolver
                val contacts = contactsList.map { contactFromMap(it) }
                
                // Validate that metadata exists and all contacts have the same properties
                val contactIds = contacts.mapNotNull { it.id }
                
                // Early return if no contact IDs
                if (contactIds.isEmpty()) {
                    // This is reached for an empty list or when no contact has an ID, and nothing
                    // is written.
                    success(result, null)
                    return
                }
                // A contact without an ID among others with one fails the call before anything is written.
                if (contactIds.size < contacts.size) {
                    error(result, "Contact ID is required for update")
                    return
                }
                
                // Validate metadata exists and contacts are consistent
                val properties = if (contacts.isEmpty()) {
                    emptySet()
                } else {
                    // The first contact's properties become the reference that every other contact
                    // must equal.
                    val firstMetadata = contacts.first().metadata
                        ?: throw IllegalStateException("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.")
                    val firstProperties = firstMetadata.properties
                    if (firstProperties.isEmpty()) {
                        throw IllegalStateException("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.")
                    }
                    
                    // Validate all contacts have the same properties
                    for (contact in contacts.drop(1)) {
                        val metadata = contact.metadata
                            ?: throw IllegalStateException("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.")
                        val contactProperties = metadata.properties
                        if (contactProperties.isEmpty()) {
                            throw IllegalStateException("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.")
                        }
                        // Any difference between two contacts' property collections aborts the
                        // whole call before any lookup or write.
                        if (contactProperties != firstProperties) {
                            throw IllegalStateException("All contacts must have the same set of properties in metadata. All contacts must be fetched with the same properties parameter.")
                        }
                    }
                    
                    firstProperties
                }
                
                // Query all raw contact IDs in batches
                val rawContactIds = if (contactIds.isEmpty()) {
                    emptyMap()
                } else {
                    // Each ID is seeded with an empty list in request order. An ID that gains no
                    // raw contact IDs during the lookup therefore still has an entry, and the
                    // check below reports it.
                    val contactToRawIds = linkedMapOf<String, MutableList<Long>>()
                    contactIds.forEach { contactToRawIds[it] = mutableListOf() }
                    
                    val lookup = RawContactLookup(contentResolver, contactToRawIds, 1)
                    // At most 900 contact IDs go to each lookup call; for example, 1000 IDs mean
                    // two calls, of 900 and 100.
                    contactIds.chunked(900).forEach { chunk ->
                        lookup(chunk)
                    }
                    
                    // Early return if any contacts have no raw contacts
                    val missingRawContacts = contactIds.filter { 
                        // isNullOrEmpty covers both a missing key and a seeded list that stayed
                        // empty.
                        contactToRawIds[it].isNullOrEmpty()
                    }
                    if (missingRawContacts.isNotEmpty()) {
                        // Every ID without raw contacts is listed in one comma-separated error.
                        error(result, "No raw contacts found for contact(s): ${missingRawContacts.joinToString(", ")}")
                        return
                    }
                    
                    contactToRawIds
                }
                
                // Load existing contacts in batches
                val existingContacts = if (contactIds.isEmpty()) {
                    emptyMap<String, Contact>()
                } else {
                    // contactMap is handed to BatchLoader and then returned, so whatever the
                    // loader stores there is what the existence check below sees.
                    val contactMap = linkedMapOf<String, Contact>()
                    val mimeTypes = buildMimeTypes(properties)
                    val needsPhoto = needsPhoto(mimeTypes)
                    val dataProjection = buildDataProjection(properties)
                    // Data rows for all IDs are fetched in one call before chunking. An empty
                    // result skips the loader, leaving contactMap empty so that every ID is
                    // reported missing.
                    val dataRowsByContact = queryRawDataRows(
                        contentResolver,
                        contactIds,
                        properties,
                        needsPhoto
                    )
                    if (dataRowsByContact.isNotEmpty()) {
                        val batchLoader = BatchLoader(
                            mimeTypes,
                            needsPhoto,
                            contentResolver,
                            properties,
                            dataProjection,
                            dataRowsByContact,
                            rawContactIds,
                            contactMap
                        )
                        contactIds.chunked(900).forEach { chunk ->
                            batchLoader(chunk)
                        }
                    }
                    contactMap
                }
                
                // Early return if any contact IDs not found
                val missingContacts = contactIds.filter { contactId ->
                    !existingContacts.containsKey(contactId)
                }
                
                // Like the raw-contact check, this runs before any operation is built, so a
                // missing contact means nothing is written.
                if (missingContacts.isNotEmpty()) {
                    error(result, "Contact(s) not found: ${missingContacts.joinToString(", ")}")
                    return
                }
                
                // Build and apply operations
                var builder = mutableListOf<ContentProviderOperation>()
                // failed records that an error reply was already sent, which stops every later
                // step from replying again.
                var failed = false

                // Applies the pending operations in chunks of 200 and starts a new list
                fun applyPending() {
                    // This does nothing once failed is set, so at most one batch error is
                    // reported.
                    if (builder.isNotEmpty() && !failed) {
                        try {
                            // Within one pending list, a failing chunk stops the remaining chunks.
                            // Earlier chunks and earlier flushes stay applied.
                            builder.chunked(200).forEach { chunk ->
                                contentResolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(chunk))
                            }
                        } catch (e: Exception) {
                            error(result, "Failed to apply batch: ${e.message}")
                            failed = true
                        }
                        // The list is reset even after a failure.
                        builder = mutableListOf()
                    }
                }
                
                // Photo writes pair the chosen raw contact ID with its bytes. Photo clears pair
                // the contact ID with all of its raw contact IDs.
                val photoContacts = mutableListOf<Pair<Long, ByteArray>>()
                val clearPhotoContacts = mutableListOf<Pair<Long, List<Long>>>()
                
                // The default account is read once, eagerly, for the whole batch, and every
                // contact shares that value.
                val defaultAccount = contentResolver.getDefaultAccount()
                
                for (contact in contacts) {
                    // Stops after a failed flush, because the error reply has already been sent.
                    if (failed) {
                        return
                    }
                    // Contacts without an ID were refused before any write.
                    val contactId = contact.id!!
                    
                    // Neither lookup can be null here, because the checks above returned early for
                    // any ID lacking raw contacts or a loaded contact.
                    val rawIds = rawContactIds[contactId]!!
                    
                    // Use preloaded contact
                    val assocContact = existingContacts[contactId]!!
                    
                    val rawId = findPreferredRawContactId(contentResolver, assocContact, contactId, rawIds, { defaultAccount })
                    
                    // Build operations for this contact
                    val contactOperations = ContactHandlerOperations.updateOperations(contentResolver, assocContact, contact, properties, rawId)
                    
                    // Check if this contact's operations would exceed batch size
                    if (builder.isNotEmpty() && builder.size + contactOperations.size > 200) {
                        applyPending()
                        if (failed) {
                            return
                        }
                    }
                    builder.addAll(contactOperations)
                    
                    // Handle photo
                    val photoBytes = contact.photo?.fullSize ?: contact.photo?.thumbnail
                    if (photoBytes != null) {
                        photoContacts.add(rawId to photoBytes)
                    } else {
                        val existingPhoto = assocContact.photo
                        if (existingPhoto?.thumbnail != null || existingPhoto?.fullSize != null) {
                            // For a non-numeric ID, toLong throws here, possibly after earlier
                            // batches were applied.
                            clearPhotoContacts.add(contactId.toLong() to rawIds)
                        }
                    }
                }
                
                // Flushes what is left. Photos are touched only if every data batch succeeded.
                applyPending()
                if (failed) {
                    return
                }

                // Handle photos
                for ((rawContactId, photoBytes) in photoContacts) {
                    val photoUri = Uri.withAppendedPath(
                        ContentUris.withAppendedId(
                            ContactsContract.RawContacts.CONTENT_URI,
                            rawContactId
                        ),
                        ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
                    )
                    // A null descriptor skips that photo without an error. An exception while
                    // writing is not caught, so no success is sent.
                    val photoFd = contentResolver.openAssetFileDescriptor(photoUri, "rw")
                    photoFd?.use { fd ->
                        fd.createOutputStream().use { output ->
                            output.write(photoBytes)
                        }
                    }
                }

                for ((contactId, rawIdList) in clearPhotoContacts) {
                    // Clears stored photo records for contacts sent without a photo whose stored
                    // version had one.
                    updatePhotoRecords(contentResolver, contactId, rawIdList)
                }
                
                // Success is sent only after every batch, photo write and photo clear has
                // finished.
                success(result, null)
    }
}
