/*
 * Builds an update for one existing organization row, selected by its numeric dataId. Each
 * organization field that has a value is trimmed and written into its own column from data1 to
 * data9. Values are checked with Organization.hasValue rather than ContactUtils.hasValue, and no
 * label or primary columns are added. A missing or non-numeric id raises IllegalStateException.
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.Organization

object OrganizationUpdateFunction : (Organization) -> ContentProviderOperation {
    override fun invoke(organization: Organization): ContentProviderOperation {
        val dataId = organization.dataId
        if (dataId != null && dataId.value != null) {
            val dataRowId = dataId.value.toLongOrNull()
            if (dataRowId == null) {
                throw IllegalStateException("Cannot update organization without dataId in metadata")
            }
            val op = ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI).withSelection("${android.provider.ContactsContract.Data._ID} = ?", arrayOf(dataRowId.toString()))
            // A field lacking a value is left out, so its column keeps what the row already holds;
            // data2 and data3 are never touched here.
            if (Organization.hasValue(organization.company)) {
                op.withValue("data1", organization.company?.trim())
            }

            if (Organization.hasValue(organization.title)) {
                op.withValue("data4", organization.title?.trim())
            }

            if (Organization.hasValue(organization.department)) {
                op.withValue("data5", organization.department?.trim())
            }

            if (Organization.hasValue(organization.jobDescription)) {
                op.withValue("data6", organization.jobDescription?.trim())
            }

            if (Organization.hasValue(organization.symbol)) {
                op.withValue("data7", organization.symbol?.trim())
            }

            if (Organization.hasValue(organization.phoneticName)) {
                op.withValue("data8", organization.phoneticName?.trim())
            }

            if (Organization.hasValue(organization.officeLocation)) {
                op.withValue("data9", organization.officeLocation?.trim())
            }

            // When no field has a value, the builder holds no values at all, and Android's build
            // rejects an update in that state.
            return op.build()
        } else {
            throw IllegalStateException("Cannot update organization without dataId in metadata")
        }
    }
}
