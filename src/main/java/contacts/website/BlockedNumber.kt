package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Phone
import types.PhoneAccountType
import util.ContactUtils

/** A phone number (data1; data4 its normalized form), also the entry of a blocked number. */
data class BlockedNumber(
    val number: String,
    val normalizedNumber: String? = null,
    val account: DataIdHolder = DataIdHolder(),
    val isPrimary: Boolean = false,
    val dataId: DataIdHolder? = null,
) : DataRow {
    /** Whether the number is the contact's primary one. */
    val type: Boolean get() = isPrimary

    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, Phone.CONTENT_ITEM_TYPE).also {
            it.withValue(Phone.NUMBER, number)
            ContactUtils.putAccount(it, PhoneAccountType.accountSpec(account.accountType, account.accountName))
            ContactUtils.putType(it, isPrimary)
        }.build()

    override fun toMap() = mapOf("number" to number, "normalizedNumber" to normalizedNumber, "isPrimary" to isPrimary) +
        account.labelMap() + DataIdHolder.metadataMap(dataId)

    companion object {
        fun fromMap(map: Map<*, *>) = BlockedNumber(
            map["number"] as String, map["normalizedNumber"] as String?, DataIdHolder.label(map),
            map["isPrimary"] == true, DataIdHolder.metadata(map),
        )
    }
}
