package contacts.snapshot

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data

/** Reads the contacts as a hash of each one's data rows, so that two readings tell what changed. */
class ContactHashSnapshot(private val resolver: ContentResolver) {
    /** Contact id to the hash of its data rows; a contact without rows hashes to 0. */
    fun hashes(): Map<String, Int> {
        val hashes = linkedMapOf<String, Int>()
        resolver.query(Contacts.CONTENT_URI, arrayOf(Contacts._ID), null, null, Contacts._ID)?.use { cursor ->
            while (cursor.moveToNext()) hashes[cursor.getString(0)] = 0
        }
        val columns = arrayOf(Data.CONTACT_ID, Data._ID, Data.MIMETYPE) + (1..15).map { "data$it" }
        resolver.query(Data.CONTENT_URI, columns, null, null, Data._ID)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0) ?: continue
                val row = (1 until cursor.columnCount).map {
                    if (cursor.getType(it) == Cursor.FIELD_TYPE_BLOB) cursor.getBlob(it).contentHashCode() else cursor.getString(it)
                }
                hashes[id] = 31 * (hashes[id] ?: 0) + row.hashCode()
            }
        }
        return hashes
    }
}
