/*
 * Builds an update on the contacts Data table for one existing address row, selected by its
 * numeric row id. Each address field that has a value is trimmed and written to its own data
 * column, and label columns from the address account spec are added last. An address whose dataId
 * is missing, null or not a whole number raises IllegalStateException.
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.StructuredAddress
import types.AddressAccountType
import util.ContactUtils

object AddressUpdateFunction : (StructuredAddress) -> ContentProviderOperation {
    override fun invoke(address: StructuredAddress): ContentProviderOperation {
        // The label spec is computed before the id check, so it is built even for addresses that
        // end in an exception.
        val spec = AddressAccountType.accountSpec(address.label.label, address.label.customLabel)
        val dataId = address.dataId
        if (dataId != null && dataId.value != null) {
            val dataRowId = dataId.value.toLongOrNull()
            // A non-numeric value such as "abc" gives null here and fails with the same message as
            // a missing id.
            if (dataRowId == null) {
                throw IllegalStateException("Cannot update address without dataId in metadata")
            }
            val op = ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
                .withSelection("${android.provider.ContactsContract.Data._ID} = ?", arrayOf(dataRowId.toString()))
            // A field without a value is left out of the update, so its column keeps what the row
            // already holds instead of being cleared.
            if (ContactUtils.hasValue(address.formattedAddress)) {
                op.withValue("data1", address.formattedAddress?.trim())
            }

            if (ContactUtils.hasValue(address.street)) {
                op.withValue("data4", address.street?.trim())
            }

            if (ContactUtils.hasValue(address.pobox)) {
                op.withValue("data5", address.pobox?.trim())
            }

            if (ContactUtils.hasValue(address.neighborhood)) {
                op.withValue("data6", address.neighborhood?.trim())
            }

            if (ContactUtils.hasValue(address.city)) {
                op.withValue("data7", address.city?.trim())

            }

            if (ContactUtils.hasValue(address.region)) {
                op.withValue("data8", address.region?.trim())
            }

            if (ContactUtils.hasValue(address.postcode)) {
                op.withValue("data9", address.postcode?.trim())
            }

            if (ContactUtils.hasValue(address.country)) {
                op.withValue("data10", address.country?.trim())
            }
            // Label columns are added after the address fields on the same builder.
            ContactUtils.putLabel(op, spec)
            return op.build()
        } else {
            // Reached when dataId itself or its value is null.
            throw IllegalStateException("Cannot update address without dataId in metadata")
        }
    }
}
