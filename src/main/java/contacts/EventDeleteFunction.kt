/*
 * Builds the delete operation for an event from its dataId, which ContactOperations.requireDataId
 * handles under the tag "event".
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.Event

object EventDeleteFunction : (Event) -> ContentProviderOperation {
    override fun invoke(event: Event): ContentProviderOperation {
        return ContactOperations.deleteData(ContactOperations.requireDataId(event.dataId, "event"))
    }
}
