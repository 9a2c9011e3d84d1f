/*
 * Casts the input to a WebsiteEntry and builds a delete operation from its metadata through
 * ContactOperations, labelled "website".
 */
package contacts

import contacts.ContactOperations as SessionOperations
import contacts.website.WebsiteEntry

object DeleteWebsiteOperation : (Any) -> Any {

    override fun invoke(input: Any): Any {
        val entry: WebsiteEntry = input as WebsiteEntry
        val metaId = entry.metadata
        return SessionOperations.build(SessionOperations.deleteFor(metaId, "website"))
    }
}
