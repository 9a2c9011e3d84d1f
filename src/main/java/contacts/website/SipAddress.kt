package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Im
import contacts.social.SocialMediaProtocols
import util.ContactUtils

/** A social-media (im) account: data1 the user name, [type] its protocol as a label. */
data class SipAddress(
    val value: String,
    val type: DataIdHolder = DataIdHolder(),
    val metadata: DataIdHolder? = null,
) : DataRow {
    val dataId: DataIdHolder? get() = metadata

    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean): android.content.ContentProviderOperation {
        val (protocol, customProtocol) = SocialMediaProtocols.resolve(type.label, type.customLabel)
        return ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, Im.CONTENT_ITEM_TYPE)
            .withValue(Im.DATA, value).withValue(Im.PROTOCOL, protocol).withValue(Im.CUSTOM_PROTOCOL, customProtocol)
            .build()
    }

    override fun toMap() = mapOf("username" to value) + type.labelMap() + DataIdHolder.metadataMap(metadata)

    companion object {
        fun fromMap(map: Map<*, *>) = SipAddress(map["username"] as String, DataIdHolder.label(map), DataIdHolder.metadata(map))
    }
}
