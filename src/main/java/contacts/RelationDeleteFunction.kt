/*
 * Builds the delete operation for a relation from its dataId, which
 * ContactOperations.requireDataId handles under the tag "relation".
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.Relation

object RelationDeleteFunction : (Relation) -> ContentProviderOperation {

    override fun invoke(relation: Relation): ContentProviderOperation {
        return ContactOperations.deleteData(ContactOperations.requireDataId(relation.dataId, "relation"))
    }
}
