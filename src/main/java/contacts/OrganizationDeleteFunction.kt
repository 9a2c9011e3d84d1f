/*
 * Builds the provider operation that removes an organization by passing its dataId, tagged
 * "organization", through ContactOperations.requireDataId and then deleteData.
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.Organization

object OrganizationDeleteFunction : (Organization) -> ContentProviderOperation {
    override fun invoke(organization: Organization): ContentProviderOperation {
        return ContactOperations.deleteData(ContactOperations.requireDataId(organization.dataId, "organization"))
    }
}
