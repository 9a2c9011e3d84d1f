/*
 * Builds an update that rewrites the text of one existing note row, selected by its numeric
 * dataId, and throws IllegalStateException when that id is absent or not a number.
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.Note

object NoteUpdateFunction : (Note) -> ContentProviderOperation {
    override fun invoke(note: Note): ContentProviderOperation {
        val dataId = note.dataId
        if (dataId != null && dataId.value != null) {
            val dataRowId = dataId.value.toLongOrNull()
            if (dataRowId == null) {
                throw IllegalStateException("Cannot update note without dataId in metadata")
            }
            val op = ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
                .withSelection("${android.provider.ContactsContract.Data._ID} = ?", arrayOf(dataRowId.toString()))
            // Only data1 is set, with no label, check or trimming, so a null or empty text
            // overwrites the stored one.
            op.withValue("data1", note.text)
            return op.build()
        } else {
            throw IllegalStateException("Cannot update note without dataId in metadata")
        }
    }
}
