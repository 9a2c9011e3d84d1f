/*
 * Builds a content-provider update that rewrites an existing Im data row from a SipAddress. It
 * writes the address value to data1 and sets a protocol and custom protocol resolved from the
 * address label.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Im
import contacts.social.SocialMediaProtocols
import contacts.website.SipAddress

internal object UpdateSocialMediaOperation : (SipAddress) -> ContentProviderOperation {
    override operator fun invoke(n: SipAddress): ContentProviderOperation {
        val (protocol, customProtocol) = SocialMediaProtocols.resolve(n.label.label, n.label.customLabel)
        // A missing or non-numeric dataId fails with IllegalStateException, because the update
        // finds its row only by _id.
        val dataId = checkNotNull(n.dataId?.value?.toLongOrNull()) { "Cannot update social media without dataId in metadata" }
        return ContentProviderOperation
            .newUpdate(ContactsContract. Data.CONTENT_URI)
            .withSelection("_id = ?", arrayOf("$dataId"))
            .withValue("data1", n.value)
            .withValue(Im.PROTOCOL, protocol)
            .withValue(Im.CUSTOM_PROTOCOL, customProtocol)
            .build()
    }
}
