package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import fields.StructuredName
import model.Contact

class RawContactDataReset(
    val contactData: Contact,
    val operations: ArrayList<ContentProviderOperation>,
    val rawContactId: Long
) : () -> Unit {
    /**
     * Adds nothing when the contact has no name.
     */
    override fun invoke() {
        // The delete is queued before the inserts so the old name and nickname rows are removed
        // first when the batch is applied in order.
        contactData.name?.let { namePayload ->
            buildList {
                // Clear the existing name and nickname rows
                add(
                    ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                            "raw_contact_id = ? AND (mimetype = ? OR mimetype = ?)",
                            arrayOf(
                                rawContactId.toString(),
                                "vnd.android.cursor.item/name",
                                "vnd.android.cursor.item/nickname"
                            )
                        )
                        .build()
                )

                // Insert the name row
                add(namePayload.buildInsertOperation(rawContactId, 0, isNewContact = false))
                // Add the second row only when there is a value for it
                if (StructuredName.trimmedOrNull(namePayload.nickname) != null) {
                    // The second row is added only when trimmedOrNull is non-null for the nickname
                    // value.
                    add(namePayload.buildSecondaryInsertOperation(rawContactId, 0, isNewContact = false))
                }
            }.let(operations::addAll)
        }
    }
}
