/*
 * Builds the delete operation for a phone entry from its dataId, which
 * ContactOperations.requireDataId handles under the tag "phone".
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.BlockedNumber

object PhoneDeleteFunction : (BlockedNumber) -> ContentProviderOperation {
    override fun invoke(phone: BlockedNumber): ContentProviderOperation {

        return ContactOperations.deleteData(ContactOperations.requireDataId(phone.dataId, "phone"))
    }
}
