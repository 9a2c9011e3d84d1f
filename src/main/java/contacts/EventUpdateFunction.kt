/*
 * Builds an update for one existing event row, selected by its numeric dataId. It writes the date
 * from eventDate into data1, followed by label columns from the event account spec. A missing or
 * non-numeric id raises IllegalStateException.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import contacts.website.Event
import types.EventAccountType
import util.ContactUtils

object EventUpdateFunction : (Event) -> ContentProviderOperation {
    override fun invoke(event: Event): ContentProviderOperation {
        val spec = EventAccountType.accountSpec(event.label.label, event.label.customLabel)
        val dataId = event.dataId
        if (dataId != null && dataId.value != null) {
            val dataRowId = dataId.value.toLongOrNull()
            if (dataRowId == null) {
                throw IllegalStateException("Cannot update event without dataId in metadata")
            }
            val op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataRowId.toString()))
            // The date string comes from the event's own eventDate method and is written with no
            // value check or trimming.
            op.withValue("data1", event.eventDate())
            ContactUtils.putLabel(op, spec)
            return op.build()
        } else {
            throw IllegalStateException("Cannot update event without dataId in metadata")
        }
    }
}
