package contacts.snapshot

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data

/** Reads the contacts as a hash of what each one holds, so that two readings tell what changed. */
class ContactHashSnapshot(private val resolver: ContentResolver) {
    /**
     * Contact id to the hash of its options (favorite, ringtone, send to voicemail), which live on the contact's
     * row, and of its data rows.
     */
    fun hashes(): Map<String, Int> {
        // Keeps insertion order, which follows the contact query's _ID sort.
        val hashes = linkedMapOf<String, Int>()
        val options = arrayOf(Contacts._ID, Contacts.STARRED, Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL)
        // A null cursor leaves no contacts, so every data row is then skipped as well.
        resolver.query(Contacts.CONTENT_URI, options, null, null, Contacts._ID)?.use { cursor ->
            while (cursor.moveToNext()) hashes[cursor.getString(0)] = (1 until cursor.columnCount).map(cursor::getString).hashCode()
        }
        // Column 0, the contact id, is left out of the row hash; data1-data15 cover the values of
        // every kind.
        val columns = arrayOf(Data.CONTACT_ID, Data._ID, Data.MIMETYPE) + (1..15).map { "data$it" }
        resolver.query(Data.CONTENT_URI, columns, null, null, Data._ID)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows of no listed contact (the profile's) are left out.
                val id = cursor.getString(0)?.takeIf(hashes::containsKey) ?: continue
                val row = (1 until cursor.columnCount).map {
                    // Blob columns are hashed by content, because getString cannot read them.
                    if (cursor.getType(it) == Cursor.FIELD_TYPE_BLOB) cursor.getBlob(it).contentHashCode() else cursor.getString(it)
                }
                // Folds rows in _ID order as h = 31 * h + rowHash, so an added, removed, changed
                // or reordered row changes the contact's hash.
                hashes[id] = 31 * hashes.getValue(id) + row.hashCode()
            }
        }
        return hashes
    }
}
