package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Phone
import types.PhoneAccountType
import util.ContactUtils

/** A phone number (data1; data4 its normalized form), also the entry of a blocked number. */
data class BlockedNumber(
    val number: String,
    val normalizedNumber: String? = null,
    val label: DataIdHolder = DataIdHolder(),
    val isPrimary: Boolean = false,
    val dataId: DataIdHolder? = null,
) : DataRow {
    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, Phone.CONTENT_ITEM_TYPE).also {
            // normalizedNumber is carried in maps but never written here.
            it.withValue(Phone.NUMBER, number)
            ContactUtils.putLabel(it, PhoneAccountType.accountSpec(label.label, label.customLabel))
            ContactUtils.putPrimary(it, isPrimary)
        }.build()

    /**
     * Includes the label and dataId keys, so fromMap can read this map back.
     */
    override fun toMap() = mapOf("number" to number, "normalizedNumber" to normalizedNumber, "isPrimary" to isPrimary) +
        label.labelMap() + DataIdHolder.metadataMap(dataId)

    companion object {
        // A missing or non-String number throws; isPrimary is true only for a Boolean true, and a
        // missing dataId gives null metadata.
        fun fromMap(map: Map<*, *>) = BlockedNumber(
            map["number"] as String, map["normalizedNumber"] as String?, DataIdHolder.label(map),
            map["isPrimary"] == true, DataIdHolder.metadata(map),
        )
    }
}
