/*
 * Builds the delete operation for a note from its dataId, which ContactOperations.requireDataId
 * handles under the tag "note".
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.Note

object NoteDeleteFunction : (Note) -> ContentProviderOperation {

    override fun invoke(note: Note): ContentProviderOperation {
        return ContactOperations.deleteData(ContactOperations.requireDataId(note.dataId, "note"))
    }
}
