/*
 * Inserts a list of contacts sent over a Flutter method channel into the Android contacts provider
 * and answers with their aggregate contact IDs. handle builds provider operations for each contact
 * into shared buffers held in Ref wrappers. It flushes them whenever the next contact would push
 * the pending batch past 200 operations. Each flush, done by applyContactOperations, applies the
 * buffered operations and maps the new raw contact IDs to contact IDs. It then applies follow-up
 * updates and photos and swaps in fresh buffers. An error inside a flush sets hasError, which ends
 * handle without calling success.
 */
package app.contacts

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.media.session.ContactHandlerOperations
import app.accounts.model.AccountInfo
import app.sms.YieldPointFunction
import core.BaseChannelHandler
import core.getLongOrNull
import contacts.getDefaultAccount
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref
import mapping.toContact
import model.Contact

class ContactsBatchHandler(
    context: Context,
    executor: ExecutorService
) : BaseChannelHandler(context, executor) {
    override fun handle(call: MethodCall, result: MethodChannel.Result) {
        // The contacts argument is required; if it is absent, the !! throws before anything is
        // written.
        val contacts = call.argument<List<Map<String, Any?>>?>("contacts")!!
        val resolver = context.contentResolver
        val contactList = contacts.map(Map<String, Any?>::toContact)
        val accountParam = call.argument<Map<String, Any?>?>("account")
        // An explicit account is used only when both name and type are non-empty strings;
        // otherwise the resolver's default account is used, which may itself be null.
        val accountInfo = accountParam?.let { param ->
            val name = param["name"] as? String
            val type = param["type"] as? String
            if (name.isNullOrEmpty() || type.isNullOrEmpty()) {
                null
            } else {
                AccountInfo(type, name)
            }
        }
        val account: AccountInfo? = accountInfo ?: resolver.getDefaultAccount()
        val contactIds = ArrayList<String>()
        val yieldAt = YieldPointFunction(1)
        // The buffers sit in Ref wrappers because applyContactOperations replaces each list after
        // a flush, so the loop must read .element every time rather than keep a list reference.
        val operations = Ref.ObjectRef<ArrayList<ContentProviderOperation>>().apply { element = ArrayList<ContentProviderOperation>() }
        val operationIndex = Ref.ObjectRef<ArrayList<Int>>().apply { element = ArrayList<Int>() }
        val contactsWithData = Ref.ObjectRef<ArrayList<Contact>>().apply { element = ArrayList<Contact>() }
        val photosToSet = Ref.ObjectRef<ArrayList<Pair<Int, ByteArray>>>().apply { element = ArrayList<Pair<Int, ByteArray>>() }
        val hasError = Ref.BooleanRef()
        val applyOperations = {
            applyContactOperations(operations = operations, hasError = hasError, resolver = resolver, operationIndex = operationIndex, self = this@ContactsBatchHandler, result = result, contactsWithData = contactsWithData, photosToSet = photosToSet, contactIds = contactIds)
        }
        for (contact in contactList) {
            if (hasError.element) {
                return
            }
            val rawIndex = operations.element.size
            // These ops are built for the current buffer position; if a flush happens below, they
            // are rebuilt for the emptied buffer, since the old position no longer holds.
            var contactOps = ContactHandlerOperations.rawContactInserts(contact, account, rawIndex, operations.element.size, yieldAt)
            val contactOpsSize = contactOps.size
            // Flush before adding when the buffer would exceed 200: for example, 190 pending plus
            // 15 new gives 205, so the 190 are applied first. An empty buffer always takes the
            // contact, even one with over 200 ops, because chunking splits it later.
            val shouldFlush = operations.element.isNotEmpty() && operations.element.size + contactOpsSize > 200
            if (shouldFlush) {
                applyOperations()
                if (hasError.element) {
                    return
                }
                contactOps = ContactHandlerOperations.rawContactInserts(contact, account, operations.element.size, operations.element.size, yieldAt)
            }
            val rawContactInsertIndex = operations.element.size
            // Records where this contact's first op sits, and the result at that index is later
            // read as the new raw contact's URI. operationIndex and contactsWithData grow together
            // so their positions line up for the zip.
            operationIndex.element.add(rawContactInsertIndex)
            operations.element.addAll(contactOps)
            contactsWithData.element.add(contact)
            // The full-size photo wins over the thumbnail when both exist.
            val photoData = contact.photo?.let { it.fullSize ?: it.thumbnail }
            if (photoData != null) {
                // Index into contactsWithData, matching insertedRawContactIds for this batch.
                val contactIndex = contactsWithData.element.size - 1
                photosToSet.element.add(Pair(contactIndex, photoData))
            }
        }
        // Flushes the remainder; with nothing pending it does nothing, so an empty contact list
        // yields success with an empty ID list.
        applyOperations()
        if (hasError.element) {
            return
        }
        // The IDs are in input order, because each flush appends its batch in buffer order.
        success(result, contactIds)
    }

    private companion object {
        private fun applyContactOperations(
            operations: Ref.ObjectRef<ArrayList<ContentProviderOperation>>,
            hasError: Ref.BooleanRef,
            resolver: ContentResolver,
            operationIndex: Ref.ObjectRef<ArrayList<Int>>,
            self: ContactsBatchHandler,
            result: MethodChannel.Result,
            contactsWithData: Ref.ObjectRef<ArrayList<Contact>>,
            photosToSet: Ref.ObjectRef<ArrayList<Pair<Int, ByteArray>>>,
            contactIds: ArrayList<String>
        ) {
            if (operations.element.isEmpty() || hasError.element) return
            val results = applyContactOperationBatches(operations.element, resolver)
            // Results come back in operation order, so operationIndex positions index straight
            // into them; a result without a URI makes the !! throw.
            val insertedRawContactIds = operationIndex.element.map { results[it].uri!!.let(ContentUris::parseId) }
            val rawToContactId = getRawContactIdMap(resolver, insertedRawContactIds)
            // If any raw contact has no contact ID, all the missing ones are counted for the
            // message, so 3 inserted with 1 unmatched gives "for 1 raw contact(s)". The buffers
            // are left as they are, and hasError stops handle.
            if (insertedRawContactIds.isNotEmpty()) for (id in insertedRawContactIds) if (id !in rawToContactId) {
                val missingCount = insertedRawContactIds.count { it !in rawToContactId }
                self.error(result, "Failed to get contact IDs for $missingCount raw contact(s)")
                hasError.element = true
                return
            }
            val contactsWithIds = contactsWithData.element.zip(insertedRawContactIds)
            // contactOptionsUpdate may return null for a contact, and mapNotNull drops those; the
            // !! holds because the check above found every raw ID in the map.
            val updateOps = contactsWithIds.mapNotNull { (first, second) -> ContactHandlerOperations.contactOptionsUpdate(rawToContactId[second]!!, first) }
            if (updateOps.isNotEmpty()) updateOps.chunked(200).forEach { batch -> resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch)) }
            // contactIdx indexes contactsWithData, which lines up with insertedRawContactIds; the
            // bytes go to that raw contact's display photo, and the write is skipped when no
            // descriptor is returned.
            photosToSet.element.forEach { (contactIdx, data) ->
                val photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, insertedRawContactIds[contactIdx]), ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY)
                resolver.openAssetFileDescriptor(photoUri, "rw")?.use { descriptor ->
                    descriptor.createOutputStream().use { it.write(data) }
                }
            }
            contactIds.addAll(insertedRawContactIds.map { rawToContactId[it]!!.toString() })
            // Fresh lists restart all positions at 0, so the indices recorded for the next batch
            // count from its own start.
            operations.element = ArrayList()
            operationIndex.element = ArrayList()
            photosToSet.element = ArrayList()
            contactsWithData.element = ArrayList()
        }

        @Suppress("NOTHING_TO_INLINE")
        private inline fun getRawContactIdMap(resolver: ContentResolver, rawContactIds: List<Long>): Map<Long, Long> {
            // Empty input skips the query and returns an empty map, and so does a null cursor.
            return rawContactIds.takeIf(List<Long>::isNotEmpty)?.let {
                val columns = arrayOf("_id", "contact_id")
                // There is one placeholder per ID, so three IDs give "_id IN (?,?,?)" with the IDs
                // passed as string arguments.
                val selection = it.joinToString(",", "_id IN (", ")") { "?" }
                val selectionArgs = it.map { id -> id.toString() }.toTypedArray()
                val rawContactCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, columns, selection, selectionArgs, null)
                rawContactCursor?.use { cursor ->
                    buildList {
                        if (cursor.moveToFirst()) do {
                            val rawId = cursor.getLongOrNull("_id")
                            // A row with a null _id or contact_id adds null here, and
                            // filterNotNull drops it.
                            add(rawId?.let { id -> cursor.getLongOrNull("contact_id")?.let { id to it } })
                        } while (cursor.moveToNext())
                    }.filterNotNull().toMap()
                }
            } ?: emptyMap()
        }

        /**
         * Splits the operations into applyBatch calls of 200 and concatenates the results in
         * order, so result i matches operation i of the full list.
         */
        @Suppress("NOTHING_TO_INLINE")
        private inline fun applyContactOperationBatches(
            operations: List<ContentProviderOperation>,
            resolver: ContentResolver
        ): List<ContentProviderResult> = operations.chunked(200).flatMap { batch -> resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch)).toList() }
    }
}
