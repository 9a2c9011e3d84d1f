/*
 * Builds the provider operation that removes an email by passing its dataId, tagged "email",
 * through ContactOperations.requireDataId and then ContactOperations.deleteData.
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.Email

object EmailDeleteFunction : (Email) -> ContentProviderOperation {
    override fun invoke(email: Email): ContentProviderOperation {
        val dataId = email.dataId
        return ContactOperations.deleteData(ContactOperations.requireDataId(dataId, "email"))
    }
}
