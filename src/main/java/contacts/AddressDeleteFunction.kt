/*
 * Builds the provider operation that removes an address by passing its dataId, tagged "address",
 * through ContactOperations.requireDataId and then ContactOperations.deleteData.
 */
package contacts

import contacts.website.StructuredAddress
import android.content.ContentProviderOperation

object AddressDeleteFunction : (StructuredAddress) -> ContentProviderOperation {
    override fun invoke(address: StructuredAddress): ContentProviderOperation {
        return ContactOperations.deleteData(ContactOperations.requireDataId(address.dataId, "address"))
    }
}
