package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Im
import contacts.social.SocialMediaProtocols
import util.ContactUtils

/** A social-media (im) account: data1 the user name, [label] its protocol as a label. */
data class SipAddress(
    val value: String,
    val label: DataIdHolder = DataIdHolder(),
    val dataId: DataIdHolder? = null,
) : DataRow {
    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean): android.content.ContentProviderOperation {
        // The protocol comes from the label, so the label's name stands for the protocol.
        val (protocol, customProtocol) = SocialMediaProtocols.resolve(label.label, label.customLabel)
        // All three columns are written, even when the custom protocol is null.
        return ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, Im.CONTENT_ITEM_TYPE)
            .withValue(Im.DATA, value).withValue(Im.PROTOCOL, protocol).withValue(Im.CUSTOM_PROTOCOL, customProtocol)
            .build()
    }

    override fun toMap() = mapOf("username" to value) + label.labelMap() + DataIdHolder.metadataMap(dataId)

    companion object {
        fun fromMap(map: Map<*, *>) = SipAddress(map["username"] as String, DataIdHolder.label(map), DataIdHolder.metadata(map))
    }
}
