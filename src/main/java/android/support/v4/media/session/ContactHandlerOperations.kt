package android.support.v4.media.session

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import app.accounts.model.AccountInfo
import contacts.AddressDeleteFunction
import contacts.AddressUpdateFunction
import contacts.DeleteSocialMediaOperation
import contacts.DeleteWebsiteOperation
import contacts.ElementFolder
import contacts.EmailDeleteFunction
import contacts.EmailUpdateFunction
import contacts.EventDeleteFunction
import contacts.EventUpdateFunction
import contacts.NoteDeleteFunction
import contacts.NoteUpdateFunction
import contacts.OrganizationDeleteFunction
import contacts.OrganizationUpdateFunction
import contacts.PhoneDeleteFunction
import contacts.PhoneUpdateFunction
import contacts.PropertySelector
import contacts.RawContactDataReset
import contacts.RelationDeleteFunction
import contacts.RelationUpdateFunction
import contacts.UpdateContactDataOperation
import contacts.UpdateSocialMediaOperation
import contacts.website.DataRow
import core.getString
import core.iterate
import fields.StructuredName
import model.Contact

/** Queries and operations of the contacts plug-in's handlers. */
object ContactHandlerOperations {
    /** The distinct values of [column] (contact ids) in the rows a query answers. */
    fun distinctValues(resolver: ContentResolver, uri: Uri, column: String, projection: Array<String>, selection: String?, args: Array<String>?): List<String> =
        resolver.query(uri, projection, selection, args, null)?.use { it.iterate { getString(column) } }.orEmpty().filterNotNull().distinct()

    /**
     * The inserts of a new raw contact in [account] and of its data rows, which refer back to it at
     * [backReference]; [yieldAt] tells, by the index in the batch (from [rawIndex]), where a yield point goes.
     */
    fun rawContactInserts(contact: Contact, account: AccountInfo?, rawIndex: Int, backReference: Int, yieldAt: ((Any?) -> Any?)?): List<ContentProviderOperation> {
        // Operations are built lazily, so each yield flag can depend on the operation's final
        // index in the batch.
        val builds = mutableListOf<(Boolean) -> ContentProviderOperation>({ yieldAllowed ->
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withYieldAllowed(yieldAllowed)
                .withValue(RawContacts.ACCOUNT_TYPE, account?.type).withValue(RawContacts.ACCOUNT_NAME, account?.name).build()
        })
        // A name adds its own row. A non-blank nickname adds a second row.
        contact.name?.let { name ->
            builds += { name.buildInsertOperation(null, backReference, true, it) }
            if (StructuredName.trimmedOrNull(name.nickname) != null) builds += { name.buildSecondaryInsertOperation(null, backReference, true, it) }
        }
        dataRows(contact).forEach { row -> builds += { row.toInsertOperation(null, backReference, it) } }
        // Index = rawIndex + position; if yieldAt is true only at 99, rawIndex 97 puts the yield
        // on the third operation. A null yieldAt or a non-true answer allows no yield.
        return builds.mapIndexed { index, build -> build(yieldAt?.invoke(rawIndex + index) == true) }
    }

    /** The update of the contact row for what exists only once the contact does; null when the contact sets none of it. */
    fun contactOptionsUpdate(contactId: Long, contact: Contact): ContentProviderOperation? {
        // Only the options the contact sets are written; false stores 0. With none set, no
        // operation is made.
        val row = ContentValues()
        contact.starred?.let { row.put(Contacts.STARRED, if (it) 1 else 0) }
        contact.ringtone?.let { row.put(Contacts.CUSTOM_RINGTONE, it) }
        contact.sendToVoicemail?.let { row.put(Contacts.SEND_TO_VOICEMAIL, if (it) 1 else 0) }
        return if (row.size() == 0) null else contactRowUpdate(contactId, row)
    }

    private fun contactRowUpdate(contactId: Long, row: ContentValues): ContentProviderOperation =
        ContentProviderOperation.newUpdate(Contacts.CONTENT_URI).withSelection("${Contacts._ID} = ?", arrayOf(contactId.toString()))
            .withValues(row).build()

    /**
     * For each property the contact was read with, the operations that bring the stored rows to
     * [updated]: rows whose data id is gone are deleted, changed rows that keep it are updated, rows
     * without one are inserted into [rawContactId].
     */
    fun updateOperations(resolver: ContentResolver, existing: Contact, updated: Contact, properties: Set<String>, rawContactId: Long): List<ContentProviderOperation> {
        // Operations follow the order of properties. The contact row update always comes last.
        val ops = ArrayList<ContentProviderOperation>()
        for (property in properties) ops += when (property) {
            "name" -> when {
                // An unchanged name gives no operation.
                updated.name == existing.name -> emptyList()
                // A changed, non-null name gets its operations from RawContactDataReset, which is
                // handed this fresh list.
                updated.name != null -> ArrayList<ContentProviderOperation>().also { RawContactDataReset(updated, it, rawContactId)() }
                else -> listOf(
                    ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(
                        "${Data.RAW_CONTACT_ID} = ? AND (${Data.MIMETYPE} = ? OR ${Data.MIMETYPE} = ?)",
                        arrayOf(rawContactId.toString(), StructuredName.MIME_TYPE, "vnd.android.cursor.item/nickname"),
                    ).build()
                )
            }
            "phone" ->
                diff(existing.phoneNumbers, updated.phoneNumbers, 21, rawContactId, ElementFolder(8), PhoneUpdateFunction, PhoneDeleteFunction)
            "email" -> diff(existing.emailAddresses, updated.emailAddresses, 17, rawContactId, ElementFolder(2), EmailUpdateFunction, EmailDeleteFunction)
            "address" ->
                diff(existing.postalAddresses, updated.postalAddresses, 25, rawContactId, ElementFolder(0), AddressUpdateFunction, AddressDeleteFunction)
            "organization" -> diff(
                existing.organizations, updated.organizations, 16, rawContactId, ElementFolder(1), OrganizationUpdateFunction,
                OrganizationDeleteFunction,
            )
            "website" ->
                diff(existing.urls, updated.urls, 18, rawContactId, ElementFolder(7), UpdateContactDataOperation, DeleteWebsiteOperation)
            "socialMedia" -> diff(
                existing.imProfiles, updated.imProfiles, 24, rawContactId, ElementFolder(3), UpdateSocialMediaOperation,
                DeleteSocialMediaOperation,
            )
            "event" -> diff(existing.events, updated.events, 23, rawContactId, ElementFolder(5), EventUpdateFunction, EventDeleteFunction)
            "relation" ->
                diff(existing.relations, updated.relations, 19, rawContactId, ElementFolder(4), RelationUpdateFunction, RelationDeleteFunction)
            "note" -> diff(existing.notes, updated.notes, 22, rawContactId, ElementFolder(6), NoteUpdateFunction, NoteDeleteFunction)
            else -> emptyList()
        }
        // The contact row's options that were read and changed, as the updated contact has them (a null ringtone clears it).
        val row = ContentValues()
        // The "favorite" property is stored as STARRED. A null starred writes 0.
        if ("favorite" in properties && updated.starred != existing.starred) row.put(Contacts.STARRED, if (updated.starred == true) 1 else 0)
        if ("ringtone" in properties && updated.ringtone != existing.ringtone) row.put(Contacts.CUSTOM_RINGTONE, updated.ringtone)
        if ("sendToVoicemail" in properties && updated.sendToVoicemail != existing.sendToVoicemail) {
            row.put(Contacts.SEND_TO_VOICEMAIL, if (updated.sendToVoicemail == true) 1 else 0)
        }
        // With no numeric contact id, the contact row is not updated even if options changed.
        val contactId = updated.id?.toLongOrNull()
        if (contactId != null && row.size() > 0) ops += contactRowUpdate(contactId, row)
        return ops
    }

    /**
     * Deletes, updates and inserts of one kind of row; [selector] is the PropertySelector kind of its data id, [insert]
     * the ElementFolder kind that turns a row and [rawContactId] into its insert.
     */
    private fun <T : DataRow> diff(
        existing: List<T>, updated: List<T>, selector: Int, rawContactId: Long, insert: ElementFolder, update: (T) -> Any, delete: (T) -> Any,
    ): List<ContentProviderOperation> {
        // dataId reads a row's data id. A row without one has never been stored.
        val dataId = PropertySelector(selector)
        val kept = updated.mapNotNull(dataId).toSet()
        val stored = existing.associateBy(dataId)
        // Stored rows whose id is missing from updated are deleted. Deletes come before updates
        // and inserts.
        val deletes = existing.filter { dataId(it) !in kept }.map { delete(it) as ContentProviderOperation }
        return deletes + updated.mapNotNull { row ->
            when (val id = dataId(row)) {
                null -> insert(row, rawContactId) as ContentProviderOperation
                else -> if (stored[id] != row) update(row) as ContentProviderOperation else null
            }
        }
    }

    /**
     * This order fixes the order of the inserts in the batch, and with it where the yield points
     * fall.
     */
    private fun dataRows(contact: Contact): List<DataRow> =
        contact.phoneNumbers + contact.emailAddresses + contact.postalAddresses + contact.organizations + contact.urls + contact.imProfiles + contact.events + contact.relations + contact.notes
}
