/*
 * Builds an update for one existing relation row, selected by its numeric dataId. It writes the
 * related name into data1 and then label columns from the relation account spec. A missing or
 * non-numeric id raises IllegalStateException.
 */
package contacts

import android.content.ContentProviderOperation
import contacts.website.Relation
import types.RelationAccountType
import util.ContactUtils

object RelationUpdateFunction : (Relation) -> ContentProviderOperation {
    override fun invoke(relation: Relation): ContentProviderOperation {
        // The spec comes from the label and custom-label pair and is computed even when the update
        // later fails on the id.
        val spec = RelationAccountType.accountSpec(relation.label.label, relation.label.customLabel)
        val dataId = relation.dataId
        if (dataId != null && dataId.value != null) {
            val dataRowId = dataId.value.toLongOrNull()
            if (dataRowId == null) {
                throw IllegalStateException("Cannot update relation without dataId in metadata")
            }
            val op = ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
                .withSelection("${android.provider.ContactsContract.Data._ID} = ?", arrayOf(dataRowId.toString()))
            // The name is written as given, with no value check, then the label columns.
            op.withValue("data1", relation.name)
            ContactUtils.putLabel(op, spec)
            return op.build()
        } else {
            throw IllegalStateException("Cannot update relation without dataId in metadata")
        }
    }
}
