/*
 * Builds an update for one existing phone row in the contacts Data table, reached through the
 * BlockedNumber type and selected by its numeric dataId. The label spec is derived from the
 * phone's label before the id is checked. A missing or non-numeric id raises IllegalStateException
 * with the same message in either case.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import contacts.website.BlockedNumber
import types.PhoneAccountType
import util.ContactUtils

object PhoneUpdateFunction : (BlockedNumber) -> ContentProviderOperation {
    override fun invoke(phone: BlockedNumber): ContentProviderOperation {
        val spec = PhoneAccountType.accountSpec(phone.label.label, phone.label.customLabel)
        val dataId = phone.dataId
        if (dataId != null && dataId.value != null) {
            // For example, a dataId value of "42" selects the row whose _ID is 42, while "4x"
            // gives null and fails just below.
            val dataRowId = dataId.value.toLongOrNull()
            if (dataRowId == null) {
                throw IllegalStateException("Cannot update phone without dataId in metadata")
            }
            val op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataRowId.toString()))
            // The number is written unconditionally and untrimmed, followed by label and primary
            // values.
            op.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.number)
            ContactUtils.putLabel(op, spec)
            ContactUtils.putPrimary(op, phone.isPrimary)
            return op.build()
        } else {
            throw IllegalStateException("Cannot update phone without dataId in metadata")
        }
    }
}
