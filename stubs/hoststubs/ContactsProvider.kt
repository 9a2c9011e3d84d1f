// Stand-in for Android's contacts provider (authority com.android.contacts, ContactsContract), a host part that
// Robolectric lacks: raw contacts and their data rows in SQLite, one contact per raw contact, groups, the device
// owner's profile, the settings' default account (answered through call), display photo files and change
// notifications, for what the contacts plug-in reads and writes.
package hoststubs

import android.accounts.Account
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import java.io.File
import java.io.FileNotFoundException

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val inBatch = ThreadLocal<Boolean>()

    /** The table or view a URI reads, and the rows it is narrowed to. */
    private class Scope(val table: String, val where: String, val args: List<String>)

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        SCHEMA.forEach(db::execSQL)
        return true
    }

    private fun scope(uri: Uri): Scope {
        val segments = uri.pathSegments
        return when (matcher.match(uri)) {
            CONTACTS -> Scope("view_contacts", "is_profile = 0", emptyList())
            CONTACT -> Scope("view_contacts", "is_profile = 0 AND _id = ?", listOf(segments[1]))
            // Here any substring of display_name matches. Android's provider matches prefixes of
            // name tokens, and also phone numbers and emails.
            FILTER -> Scope("view_contacts", "is_profile = 0 AND display_name LIKE ?", listOf("%${segments.getOrElse(2) { "" }}%"))
            LOOKUP -> Scope("view_contacts", "is_profile = 0 AND lookup = ?", listOf(segments[2]))
            CONTACT_PHOTO -> Scope("view_data", "contact_id = ? AND mimetype = ?", listOf(segments[1], PHOTO))
            PROFILE -> Scope("view_contacts", "is_profile = 1", emptyList())
            RAW -> Scope("raw_contacts", "is_profile = 0", emptyList())
            RAW_ID, RAW_PHOTO -> Scope("raw_contacts", "is_profile = 0 AND _id = ?", listOf(segments[1]))
            PROFILE_RAW -> Scope("raw_contacts", "is_profile = 1", emptyList())
            PROFILE_RAW_ID -> Scope("raw_contacts", "is_profile = 1 AND _id = ?", listOf(segments[2]))
            DATA -> Scope("view_data", "1", emptyList())
            DATA_ID -> Scope("view_data", "_id = ?", listOf(segments[1]))
            KIND -> Scope("view_data", "mimetype = ?", listOf(KINDS.getValue(segments[1])))
            KIND_ID -> Scope("view_data", "mimetype = ? AND _id = ?", listOf(KINDS.getValue(segments[1]), segments[2]))
            GROUPS -> Scope("groups", "1", emptyList())
            GROUP -> Scope("groups", "_id = ?", listOf(segments[1]))
            SETTINGS -> Scope("settings", "1", emptyList())
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun where(scope: Scope, selection: String?) =
        if (selection.isNullOrBlank()) scope.where else "${scope.where} AND ($selection)"

    private fun args(scope: Scope, selectionArgs: Array<String>?) =
        (scope.args + (selectionArgs ?: emptyArray())).toTypedArray()

    private fun ids(sql: String, args: Array<String>): List<Long> =
        db.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val scope = scope(uri)
        return db.query(scope.table, projection, where(scope, selection), args(scope, selectionArgs), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val id = when (val code = matcher.match(uri)) {
            RAW, PROFILE_RAW -> {
                row.put("is_profile", if (code == PROFILE_RAW) 1 else 0)
                row.put("contact_last_updated_timestamp", System.currentTimeMillis())
                db.insertOrThrow("raw_contacts", null, row).also {
                    db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", arrayOf(it))
                }
            }
            DATA -> db.insertOrThrow("data", null, row).also { dataWritten(it, row) }
            GROUPS -> db.insertOrThrow("groups", null, row)
            SETTINGS -> db.insertOrThrow("settings", null, row)
            else -> throw UnsupportedOperationException("Cannot insert into $uri")
        }
        changed()
        return ContentUris.withAppendedId(uri, id)
    }

    /** Fills a name row's display name from its parts when none was given, and stamps the raw contact. */
    private fun dataWritten(id: Long, values: ContentValues) {
        if (!values.containsKey("data1") && NAME_PARTS.any(values::containsKey)) {
            db.execSQL("UPDATE data SET data1 = $JOINED_NAME WHERE _id = ? AND mimetype = ?", arrayOf<Any>(id, NAME))
        }
        touch("SELECT raw_contact_id FROM data WHERE _id = ?", arrayOf(id.toString()))
    }

    /** Stamps contact_last_updated_timestamp on the raw contacts that the query names. */
    private fun touch(rawIds: String, args: Array<String>) = db.execSQL(
        "UPDATE raw_contacts SET contact_last_updated_timestamp = ? WHERE _id IN ($rawIds)",
        arrayOf<Any>(System.currentTimeMillis(), *args),
    )

    private fun rawOfContacts(where: String) =
        "SELECT _id FROM raw_contacts WHERE contact_id IN (SELECT _id FROM view_contacts WHERE $where)"

    private fun stamped(values: ContentValues?) =
        ContentValues(values ?: ContentValues()).apply { put("contact_last_updated_timestamp", System.currentTimeMillis()) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val scope = scope(uri)
        val where = where(scope, selection)
        val args = args(scope, selectionArgs)
        val count = when (matcher.match(uri)) {
            // A contact's options (starred, custom_ringtone, send_to_voicemail) live on its raw contact.
            CONTACTS, CONTACT, LOOKUP, PROFILE ->
                ids(rawOfContacts(where), args).sumOf { db.update("raw_contacts", stamped(values), "_id = ?", arrayOf(it.toString())) }
            RAW, RAW_ID, PROFILE_RAW, PROFILE_RAW_ID -> db.update("raw_contacts", stamped(values), where, args)
            DATA, DATA_ID, KIND, KIND_ID -> ids("SELECT _id FROM view_data WHERE $where", args).sumOf { id ->
                db.update("data", values, "_id = ?", arrayOf(id.toString())).also {
                    db.execSQL("UPDATE data SET data_version = data_version + 1 WHERE _id = ?", arrayOf(id))
                    dataWritten(id, values ?: ContentValues())
                }
            }
            GROUPS, GROUP, SETTINGS -> db.update(scope.table, values, where, args)
            else -> throw UnsupportedOperationException("Cannot update $uri")
        }
        if (count > 0) changed()
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val scope = scope(uri)
        val where = where(scope, selection)
        val args = args(scope, selectionArgs)
        val count = when (matcher.match(uri)) {
            // Rows are always removed outright here. Android's provider only marks a synced raw
            // contact deleted=1 unless its sync adapter is the caller.
            CONTACTS, CONTACT, LOOKUP, PROFILE -> deleteRaw(ids(rawOfContacts(where), args))
            RAW, RAW_ID, PROFILE_RAW, PROFILE_RAW_ID -> deleteRaw(ids("SELECT _id FROM raw_contacts WHERE $where", args))
            DATA, DATA_ID, KIND, KIND_ID -> {
                touch("SELECT raw_contact_id FROM view_data WHERE $where", args)
                db.delete("data", "_id IN (SELECT _id FROM view_data WHERE $where)", args)
            }
            GROUPS, GROUP, SETTINGS -> db.delete(scope.table, where, args)
            else -> throw UnsupportedOperationException("Cannot delete $uri")
        }
        if (count > 0) changed()
        return count
    }

    /** Deletes raw contacts with their data rows and display photos (a contact goes with its only raw contact). */
    private fun deleteRaw(ids: List<Long>): Int = ids.sumOf { id ->
        db.delete("data", "raw_contact_id = ?", arrayOf(id.toString()))
        photoFile(id).delete()
        db.delete("raw_contacts", "_id = ?", arrayOf(id.toString()))
    }

    /** One batch is one transaction, with one change notification once it is committed. */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        inBatch.set(true)
        db.beginTransaction()
        var done = false
        try {
            return super.applyBatch(operations).also { db.setTransactionSuccessful(); done = true }
        } finally {
            db.endTransaction()
            inBatch.set(false)
            if (done) changed()
        }
    }

    private fun changed() {
        if (inBatch.get() != true) context!!.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
    }

    /**
     * queryDefaultAccount (Settings.getDefaultAccount) answers the settings row marked is_default.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "queryDefaultAccount" -> Bundle().apply {
            db.rawQuery("SELECT account_name, account_type FROM settings WHERE is_default = 1", null).use { c ->
                if (c.moveToFirst()) putParcelable("key_default_account", Account(c.getString(0), c.getString(1)))
            }
        }
        else -> super.call(method, arg, extras)
    }

    private fun photoFile(id: Long) = File(context!!.filesDir, "contact-photos").apply { mkdirs() }.resolve("$id")

    private fun read(file: File?, uri: Uri): ParcelFileDescriptor = ParcelFileDescriptor.open(
        file?.takeIf { it.exists() } ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.MODE_READ_ONLY,
    )

    /** The first value of a contact's photo row: data14 (the display photo's file id) or data15 (the thumbnail). */
    private fun photoColumn(column: String, contactId: String): Cursor = db.rawQuery(
        "SELECT $column FROM view_data WHERE contact_id = ? AND mimetype = ? AND $column IS NOT NULL", arrayOf(contactId, PHOTO),
    )

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        return when (matcher.match(uri)) {
            RAW_PHOTO -> {
                val rawId = segments[1].toLong()
                val file = photoFile(rawId)
                if ('w' !in mode) return read(file, uri)
                if (ids("SELECT _id FROM raw_contacts WHERE _id = ?", arrayOf(segments[1])).isEmpty()) {
                    throw FileNotFoundException("$uri")
                }
                val flags = ParcelFileDescriptor.parseMode(mode) or
                    ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
                // The written bytes are kept as they are, as both display photo and thumbnail.
                // Android's provider scales them into a display photo and a smaller thumbnail.
                ClosingFd(ParcelFileDescriptor.open(file, flags)) { storePhoto(rawId, file) }
            }
            // The thumbnail is the photo row's data15, handed out through a file.
            CONTACT_PHOTO -> {
                val bytes = photoColumn("data15", segments[1]).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
                read(bytes?.let { File(context!!.cacheDir, "contact-thumb-${segments[1]}").apply { writeBytes(it) } }, uri)
            }
            else -> throw FileNotFoundException("$uri")
        }
    }

    /** A written display photo becomes the raw contact's photo row: data14 the file id, data15 the bytes as thumbnail. */
    private fun storePhoto(rawId: Long, file: File) {
        val values = ContentValues().apply { put("data14", rawId); put("data15", file.readBytes()) }
        val updated = db.update("data", values, "raw_contact_id = ? AND mimetype = ?", arrayOf(rawId.toString(), PHOTO))
        val id = if (updated > 0) {
            ids("SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = ?", arrayOf(rawId.toString(), PHOTO))[0]
        } else {
            values.put("raw_contact_id", rawId)
            values.put("mimetype", PHOTO)
            values.put("is_primary", 1)
            values.put("is_super_primary", 1)
            db.insertOrThrow("data", null, values)
        }
        dataWritten(id, values)
        changed()
    }

    /** Runs onClose once the writer has closed the file, so the photo is stored before the next call. */
    private class ClosingFd(fd: ParcelFileDescriptor, val onClose: () -> Unit) : ParcelFileDescriptor(fd) {
        private var closed = false

        override fun close() {
            super.close()
            if (!closed) {
                closed = true
                onClose()
            }
        }
    }

    /**
     * Null here, whereas Android's provider answers each URI's MIME type, such as
     * vnd.android.cursor.dir/contact.
     */
    override fun getType(uri: Uri): String? = null

    private companion object {
        const val CONTACTS = 1
        const val CONTACT = 2
        const val FILTER = 3
        const val LOOKUP = 4
        const val CONTACT_PHOTO = 5
        const val PROFILE = 7
        const val RAW = 10
        const val RAW_ID = 11
        const val RAW_PHOTO = 12
        const val PROFILE_RAW = 13
        const val PROFILE_RAW_ID = 14
        const val DATA = 20
        const val DATA_ID = 21
        const val KIND = 22
        const val KIND_ID = 23
        const val GROUPS = 30
        const val GROUP = 31
        const val SETTINGS = 41

        const val NAME = "vnd.android.cursor.item/name"
        const val PHOTO = "vnd.android.cursor.item/photo"
        const val PHONE = "vnd.android.cursor.item/phone_v2"

        /** CommonDataKinds.Phone and Email CONTENT_URI: data/phones, data/emails. */
        val KINDS = mapOf(
            "phones" to PHONE,
            "emails" to "vnd.android.cursor.item/email_v2",
        )

        /** StructuredName's prefix, given, middle, family and suffix, joined when no display name (data1) is given. */
        val NAME_PARTS = listOf("data4", "data2", "data5", "data3", "data6")
        val JOINED_NAME = "NULLIF(TRIM(" + NAME_PARTS.joinToString(" || ") { "COALESCE($it || ' ', '')" } + "), '')"

        /** Contacts.Photo's URI of a contact: its thumbnail (openInputStream, or a query of data15). */
        const val THUMB = "'content://com.android.contacts/contacts/' || r.contact_id || '/photo'"

        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            val authority = ContactsContract.AUTHORITY
            addURI(authority, "contacts", CONTACTS)
            addURI(authority, "contacts/#", CONTACT)
            addURI(authority, "contacts/filter", FILTER)
            addURI(authority, "contacts/filter/*", FILTER)
            addURI(authority, "contacts/lookup/*", LOOKUP)
            addURI(authority, "contacts/lookup/*/#", LOOKUP)
            addURI(authority, "contacts/#/photo", CONTACT_PHOTO)
            addURI(authority, "profile", PROFILE)
            addURI(authority, "raw_contacts", RAW)
            addURI(authority, "raw_contacts/#", RAW_ID)
            addURI(authority, "raw_contacts/#/display_photo", RAW_PHOTO)
            addURI(authority, "profile/raw_contacts", PROFILE_RAW)
            addURI(authority, "profile/raw_contacts/#", PROFILE_RAW_ID)
            addURI(authority, "data", DATA)
            addURI(authority, "data/#", DATA_ID)
            KINDS.keys.forEach { addURI(authority, "data/$it", KIND); addURI(authority, "data/$it/#", KIND_ID) }
            addURI(authority, "groups", GROUPS)
            addURI(authority, "groups/#", GROUP)
            addURI(authority, "settings", SETTINGS)
        }

        /**
         * Here in_visible_group is always 1. Android's provider derives it from group membership
         * and account settings.
         */
        val SCHEMA = listOf(
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT," +
                " account_type TEXT, data_set TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0," +
                " custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, pinned INTEGER DEFAULT 0," +
                " aggregation_mode INTEGER DEFAULT 0, is_profile INTEGER DEFAULT 0, contact_last_updated_timestamp INTEGER)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL," +
                " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0," +
                " data_version INTEGER DEFAULT 0, " + (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB)",
            "CREATE INDEX data_raw_contact ON data (raw_contact_id)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, account_name TEXT," +
                " account_type TEXT, data_set TEXT, sourceid TEXT, system_id TEXT, deleted INTEGER DEFAULT 0," +
                " group_visible INTEGER DEFAULT 1, should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0," +
                " favorites INTEGER DEFAULT 0, group_is_read_only INTEGER DEFAULT 0)",
            "CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT, ungrouped_visible INTEGER DEFAULT 0," +
                " should_sync INTEGER DEFAULT 1, is_default INTEGER DEFAULT 0)",
            // One contact per raw contact, with the same id; its display name comes from the name row, else from a
            // nickname, organization, phone or email row.
            "CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r._id AS name_raw_contact_id, r.is_profile AS is_profile," +
                " COALESCE((SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '$NAME')," +
                " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND data1 IS NOT NULL AND mimetype IN" +
                " ('vnd.android.cursor.item/nickname', 'vnd.android.cursor.item/organization', '$PHONE', '${KINDS["emails"]}')" +
                " ORDER BY CASE mimetype WHEN 'vnd.android.cursor.item/nickname' THEN 0 WHEN '$PHONE' THEN 2" +
                " WHEN '${KINDS["emails"]}' THEN 3 ELSE 1 END" +
                " LIMIT 1)) AS display_name, '0r' || r.contact_id AS lookup, r.starred AS starred," +
                " r.custom_ringtone AS custom_ringtone, r.send_to_voicemail AS send_to_voicemail, r.pinned AS pinned," +
                " r.contact_last_updated_timestamp AS contact_last_updated_timestamp, p._id AS photo_id," +
                " p.data14 AS photo_file_id, CASE WHEN p.data15 IS NOT NULL THEN $THUMB END AS photo_thumb_uri," +
                " CASE WHEN p.data14 IS NOT NULL THEN 'content://com.android.contacts/display_photo/' || p.data14" +
                " WHEN p.data15 IS NOT NULL THEN $THUMB END AS photo_uri," +
                " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '$PHONE') AS has_phone_number," +
                " 1 AS in_visible_group FROM raw_contacts r LEFT JOIN data p ON p._id =" +
                " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '$PHOTO' LIMIT 1) WHERE r.deleted = 0",
            "CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name," +
                " r.account_type AS account_type, r.sourceid AS sourceid, c.display_name AS display_name, c.lookup AS lookup," +
                " c.starred AS starred, c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri," +
                " c.has_phone_number AS has_phone_number, c.in_visible_group AS in_visible_group FROM data d" +
                " JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = r.contact_id",
        )
    }
}
