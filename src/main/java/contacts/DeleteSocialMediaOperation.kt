/*
 * Casts the input to a SipAddress and builds a delete operation for its dataId, labelled "social
 * media", through ContactOperations.
 */
package contacts

import contacts.ContactOperations as SessionOperations
import contacts.website.SipAddress

object DeleteSocialMediaOperation : (Any) -> Any {

    override fun invoke(input: Any): Any {
        val entry: SipAddress = input as SipAddress
        val metaId = entry.dataId
        return SessionOperations.build(SessionOperations.deleteFor(metaId, "social media"))
    }
}
