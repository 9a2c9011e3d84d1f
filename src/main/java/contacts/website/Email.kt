package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Email as EmailKind
import types.EmailAccountType
import util.ContactUtils

/** An email address (data1). */
data class Email(
    val address: String,
    val account: DataIdHolder = DataIdHolder(),
    val isPrimary: Boolean = false,
    val dataId: DataIdHolder? = null,
) : DataRow {
    /** Whether the address is the contact's primary one. */
    val type: Boolean get() = isPrimary

    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, EmailKind.CONTENT_ITEM_TYPE).also {
            it.withValue(EmailKind.ADDRESS, address)
            ContactUtils.putAccount(it, EmailAccountType.accountSpec(account.accountType, account.accountName))
            ContactUtils.putType(it, isPrimary)
        }.build()

    override fun toMap() = mapOf("address" to address, "isPrimary" to isPrimary) + account.labelMap() +
        DataIdHolder.metadataMap(dataId)

    companion object {
        fun fromMap(map: Map<*, *>) =
            Email(map["address"] as String, DataIdHolder.label(map), map["isPrimary"] == true, DataIdHolder.metadata(map))
    }
}
