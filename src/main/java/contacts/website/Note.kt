package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Note as NoteKind
import util.ContactUtils

/** A note on a contact (data1). */
data class Note(val text: String, val dataId: DataIdHolder? = null) : DataRow {
    /**
     * A note has no label, so only the text column is set.
     */
    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, NoteKind.CONTENT_ITEM_TYPE)
            .withValue(NoteKind.NOTE, text).build()

    override fun toMap() = mapOf("note" to text) + DataIdHolder.metadataMap(dataId)

    companion object {
        // A missing or non-String note throws; a missing dataId gives null metadata.
        fun fromMap(map: Map<*, *>) = Note(map["note"] as String, DataIdHolder.metadata(map))
    }
}
