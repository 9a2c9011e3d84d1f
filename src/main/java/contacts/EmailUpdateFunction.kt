/*
 * Builds an update for one existing email row in the contacts Data table, selected by its numeric
 * row id. It writes the address, then label columns from the email account spec, then the primary
 * flag. A missing or non-numeric dataId raises IllegalStateException.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import contacts.website.Email
import types.EmailAccountType
import util.ContactUtils

object EmailUpdateFunction : (Email) -> ContentProviderOperation {
    override fun invoke(email: Email): ContentProviderOperation {
        val spec = EmailAccountType.accountSpec(email.label.label, email.label.customLabel)
        val dataId = email.dataId
        if (dataId != null && dataId.value != null) {
            val dataRowId = dataId.value.toLongOrNull()
            if (dataRowId == null) {
                throw IllegalStateException("Cannot update email without dataId in metadata")
            }
            val op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection("${ContactsContract.Data._ID} = ?", arrayOf(dataRowId.toString()))
            // Unlike the address fields, the email address is written untrimmed and without a
            // value check, so a null address still goes into the update.
            op.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.address)
            ContactUtils.putLabel(op, spec)
            // The primary flag is set after the label on the same builder.
            ContactUtils.putPrimary(op, email.isPrimary)
            return op.build()
        } else {
            throw IllegalStateException("Cannot update email without dataId in metadata")
        }
    }
}
