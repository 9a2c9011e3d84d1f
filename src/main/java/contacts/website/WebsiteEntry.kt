package contacts.website

import accounts.AccountProvider
import contacts.website.DataIdHolder
import android.content.ContentProviderOperation
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Data
import java.util.Objects
import util.ContactUtils

/**
 * Equality and hashing use only url and label, so two entries that differ only in metadata count
 * as the same website.
 */
class WebsiteEntry(
    val url: String?,
    val label: DataIdHolder,
    val metadata: DataIdHolder?) : DataRow {

    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        buildInsertOperation(rawContactId, backReference, yieldAllowed)

    override fun toMap() = mapOf("url" to url) + label.labelMap() + DataIdHolder.metadataMap(metadata)

    fun buildInsertOperation(
            rawContactId: Long? = null,
            backReference: Int = 0,
            yieldAllowed: Boolean = false
    ): ContentProviderOperation {
        val accountSpec = AccountProvider.resolve(label.customLabel, label.label)

        // The insert targets the generic data table, and the MIME type row below marks this row as
        // a website entry.
        val op = ContentProviderOperation.newInsert(Data.CONTENT_URI)

        // A known raw contact id is written directly. Otherwise the id comes from the result of an
        // earlier operation in the same batch, at index backReference (0 by default).
        if(rawContactId != null) {
            op.withValue(Data.RAW_CONTACT_ID, rawContactId)
        } else {
            op.withValueBackReference(Data.RAW_CONTACT_ID, backReference)
        }

        if(yieldAllowed) {
            op.withYieldAllowed(true)
        }

        op.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
        op.withValue(Website.URL, url)

        // Label fields are applied after the MIME type and URL are set, just before the
        // operation is built.
        ContactUtils.putLabel(op, accountSpec)
        return op.build()
    }

    // Metadata does not take part in equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is WebsiteEntry) {
            return false
        }
        // Metadata is left out here to match hashCode, which hashes url and label only.
        return url == other.url && label == other.label
    }

    override fun hashCode(): Int {
        return Objects.hash(url, label)
    }

    override fun toString(): String {
        return "Website(url=" + url + ", label=" + label + ", metadata=" + metadata + ")"
    }

    companion object {
        fun fromMap(map: Map<*, *>) = WebsiteEntry(map["url"] as String?, DataIdHolder.label(map), DataIdHolder.metadata(map))
    }

}
