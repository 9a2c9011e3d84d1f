package contacts.website

import android.content.ContentProviderOperation

/** A data row of a contact, as the channel carries it and as it is inserted. */
interface DataRow {
    /** The insert into raw contact [rawContactId], or, when it is null, into the one inserted at [backReference]. */
    fun toInsertOperation(rawContactId: Long?, backReference: Int = 0, yieldAllowed: Boolean = false): ContentProviderOperation

    /**
     * The keys are the ones the row's fromMap reads back.
     */
    fun toMap(): Map<String, Any?>
}
