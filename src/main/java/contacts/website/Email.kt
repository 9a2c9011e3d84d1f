package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Email as EmailKind
import types.EmailAccountType
import util.ContactUtils

/** An email address (data1). */
data class Email(
    val address: String,
    val label: DataIdHolder = DataIdHolder(),
    val isPrimary: Boolean = false,
    val dataId: DataIdHolder? = null,
) : DataRow {
    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, EmailKind.CONTENT_ITEM_TYPE).also {
            it.withValue(EmailKind.ADDRESS, address)
            ContactUtils.putLabel(it, EmailAccountType.accountSpec(label.label, label.customLabel))
            ContactUtils.putPrimary(it, isPrimary)
        }.build()

    /**
     * The label and dataId keys let fromMap read this map back.
     */
    override fun toMap() = mapOf("address" to address, "isPrimary" to isPrimary) + label.labelMap() +
        DataIdHolder.metadataMap(dataId)

    companion object {
        // A missing or non-String address throws; isPrimary is true only for a Boolean true, and a
        // missing dataId gives null metadata.
        fun fromMap(map: Map<*, *>) =
            Email(map["address"] as String, DataIdHolder.label(map), map["isPrimary"] == true, DataIdHolder.metadata(map))
    }
}
