package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Event as EventKind
import types.EventAccountType
import util.ContactUtils

/** A date of a contact (data1: "yyyy-MM-dd", or "--MM-dd" without a year). */
data class Event(
    val date: String,
    val label: DataIdHolder = DataIdHolder(),
    val dataId: DataIdHolder? = null,
) : DataRow {
    /** The date as the row stores it. */
    fun eventDate(): String = date.trim()

    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, EventKind.CONTENT_ITEM_TYPE).also {
            // The date is written trimmed, while toMap keeps it exactly as sent.
            it.withValue(EventKind.START_DATE, eventDate())
            ContactUtils.putLabel(it, EventAccountType.accountSpec(label.label, label.customLabel))
        }.build()

    override fun toMap() = mapOf("date" to date) + label.labelMap() + DataIdHolder.metadataMap(dataId)

    companion object {
        // A missing or non-String date throws; the date's format is not checked here.
        fun fromMap(map: Map<*, *>) = Event(map["date"] as String, DataIdHolder.label(map), DataIdHolder.metadata(map))
    }
}
