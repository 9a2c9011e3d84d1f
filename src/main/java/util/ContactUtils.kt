package util

import accounts.AccountProvider
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data
import contacts.social.SocialMediaProtocols
import contacts.website.BlockedNumber
import contacts.website.ContactPhoto
import contacts.website.DataIdHolder
import contacts.website.Email
import contacts.website.Event
import contacts.website.Note
import contacts.website.Organization
import contacts.website.Relation
import contacts.website.SipAddress
import contacts.website.StructuredAddress
import contacts.website.WebsiteEntry
import core.getLongOrNull
import core.getString
import database.SqlProgram
import fields.StructuredName
import mapping.toContact
import model.Contact
import types.AccountSpec
import types.AddressAccountType
import types.EmailAccountType
import types.EventAccountType
import types.PhoneAccountType
import types.RelationAccountType

/** Reads contacts from cursors and writes their fields into operations. */
object ContactUtils {
    /** The contact row's columns of the asked [fields]. */
    fun fillContact(cursor: Cursor, fields: Set<String>, contact: Contact) {
        // Read on every call; the other columns only when their field is asked.
        contact.displayName = cursor.getString("display_name")
        // Only 1 counts as true; 0 or a null column gives false, so an asked field is never left
        // null.
        if ("favorite" in fields) contact.starred = cursor.getLongOrNull("starred") == 1L
        if ("ringtone" in fields) contact.ringtone = cursor.getString("custom_ringtone")
        if ("sendToVoicemail" in fields) contact.sendToVoicemail = cursor.getLongOrNull("send_to_voicemail") == 1L
        if ("timestamp" in fields) contact.lastModified = cursor.getLongOrNull("contact_last_updated_timestamp")
        // The lookup key is read under the "identifiers" field.
        if ("identifiers" in fields) contact.lookupKey = cursor.getString("lookup")
    }

    /** Adds the data row under the cursor to the contact, by its mime type. */
    fun fillContactData(cursor: Cursor, fields: Set<String>, contact: Contact) {
        fun text(column: String) = cursor.getString(column)
        val data1 = text("data1")
        val dataId = DataIdHolder(text("_id"))
        // Read once as data2 for the labelled kinds; Im rows take their protocol from data5
        // instead.
        val type = cursor.getLongOrNull("data2")
        val primary = cursor.getLongOrNull("is_primary") == 1L
        when (text("mimetype")) {
            // Passing the current nickname keeps one read from an earlier nickname row; if that
            // row comes later, the setter copies it into this name. Either order keeps both.
            StructuredName.MIME_TYPE -> contact.name = StructuredName(
                data1, text("data2"), text("data3"), text("data4"), text("data5"), text("data6"),
                text("data7"), text("data8"), text("data9"), contact.nickname, dataId,
            )
            // Through the setter: with no name yet, this creates a StructuredName holding only the
            // nickname.
            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE -> contact.nickname = data1
            // A null number becomes an empty string; data4 is the phone's normalized number
            // column.
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> contact.phoneNumbers +=
                BlockedNumber(data1 ?: "", text("data4"), PhoneAccountType.labelOf(type, text("data3")), primary, dataId)
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> contact.emailAddresses +=
                Email(data1 ?: "", EmailAccountType.labelOf(type, text("data3")), primary, dataId)
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> contact.postalAddresses += StructuredAddress(
                data1, text("data4"), text("data5"), text("data6"), text("data7"), text("data8"), text("data9"),
                text("data10"), AddressAccountType.labelOf(type, text("data3")), dataId,
            )
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> contact.organizations += Organization(
                data1, text("data4"), text("data5"), text("data6"), text("data7"), text("data8"), text("data9"), dataId,
            )
            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE ->
                contact.urls += WebsiteEntry(data1, AccountProvider.labelOf(type, text("data3")), dataId)
            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE -> contact.imProfiles +=
                SipAddress(data1 ?: "", SocialMediaProtocols.labelOf(cursor.getLongOrNull("data5"), text("data6")), dataId)
            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE ->
                contact.events += Event(data1 ?: "", EventAccountType.labelOf(type, text("data3")), dataId)
            ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE ->
                contact.relations += Relation(data1 ?: "", RelationAccountType.labelOf(type, text("data3")), dataId)
            // Note rows with no text are dropped.
            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE -> if (data1 != null) contact.notes += Note(data1, dataId)
            // Photo bytes are read only when "photoThumbnail" is asked. getColumnIndex gives -1
            // when the column is not in the projection, and new bytes merge onto a photo already
            // read.
            Photo.CONTENT_ITEM_TYPE -> if ("photoThumbnail" in fields) {
                val index = cursor.getColumnIndex(Photo.PHOTO)
                val bytes = if (index < 0 || cursor.isNull(index)) null else cursor.getBlob(index)
                if (bytes != null) {
                    contact.photo = contact.photo?.merge(ContactPhoto(bytes)) ?: ContactPhoto(bytes)
                    contact.hasPhoto = true
                }
            }
        }
    }

    /** An insert into the data table, into raw contact [rawContactId] or the one inserted at [backReference]. */
    fun dataInsert(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean, mimeType: String): ContentProviderOperation.Builder {
        val op = ContentProviderOperation.newInsert(Data.CONTENT_URI)
        // With no id, the raw contact id comes from the result of the operation at backReference
        // in the same batch, which must come before this one.
        if (rawContactId != null) op.withValue(Data.RAW_CONTACT_ID, rawContactId) else op.withValueBackReference(Data.RAW_CONTACT_ID, backReference)
        // Lets the provider yield its transaction just before this operation, splitting a long
        // batch.
        if (yieldAllowed) op.withYieldAllowed(true)
        return op.withValue(Data.MIMETYPE, mimeType)
    }

    /** Writes a row's label: its TYPE (data2) and, for a custom one, its LABEL (data3). */
    fun putLabel(op: ContentProviderOperation.Builder, spec: AccountSpec) {
        op.withValue("data2", spec.type)
        // Written even when null, so a custom label left from before is cleared.
        op.withValue("data3", spec.label)
    }

    /** Writes whether the row is the contact's primary one of its kind. */
    fun putPrimary(op: ContentProviderOperation.Builder, primary: Boolean) {
        op.withValue(Data.IS_PRIMARY, if (primary) 1 else 0)
    }

    /**
     * Whitespace-only text counts as no value.
     */
    fun hasValue(value: String?): Boolean = !value.isNullOrBlank()

    /** Binds each argument by its type at its position, from 1; null arguments bind nothing. */
    fun bindArgs(statement: SqlProgram, bindArgs: Array<Any?>?) {
        if (bindArgs == null) return
        for ((i, arg) in bindArgs.withIndex()) {
            // SQLite argument positions start at 1.
            val index = i + 1
            when (arg) {
                // Integers widen to Long and Boolean binds as 1 or 0; any other type, Char
                // included, throws with its position.
                null -> statement.bindNull(index)
                is ByteArray -> statement.bindBlob(index, arg)
                is Float, is Double -> statement.bindDouble(index, (arg as Number).toDouble())
                is Long, is Int, is Short, is Byte -> statement.bindLong(index, (arg as Number).toLong())
                is String -> statement.bindString(index, arg)
                is Boolean -> statement.bindLong(index, if (arg) 1 else 0)
                else -> throw IllegalArgumentException("Cannot bind $arg at index $index")
            }
        }
    }
}

/** The contact a caller sent, as the contact's map (model.Contact.toMap) carries it. */
fun contactFromMap(map: Map<String, Any?>): Contact = map.toContact()

/** Removes the photo rows of the contact's raw contacts. */
fun updatePhotoRecords(resolver: ContentResolver, contactId: Long, rawContactIds: List<Long>) {
    // With no ids the IN list would be empty, which is not valid SQL.
    if (rawContactIds.isEmpty()) return
    // One placeholder per id, then the mime type last: ids [4, 9] give "IN (?,?) AND mimetype = ?"
    // with args "4", "9" and the photo type.
    resolver.delete(
        Data.CONTENT_URI,
        "${Data.RAW_CONTACT_ID} IN (${rawContactIds.joinToString(",") { "?" }}) AND ${Data.MIMETYPE} = ?",
        (rawContactIds.map { it.toString() } + Photo.CONTENT_ITEM_TYPE).toTypedArray(),
    )
}
