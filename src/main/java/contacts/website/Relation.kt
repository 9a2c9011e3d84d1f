package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Relation as RelationKind
import types.RelationAccountType
import util.ContactUtils

/** A related person's name (data1). */
data class Relation(
    val name: String,
    val label: DataIdHolder = DataIdHolder(),
    val dataId: DataIdHolder? = null,
) : DataRow {
    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, RelationKind.CONTENT_ITEM_TYPE).also {
            // The name is written exactly as sent, untrimmed.
            it.withValue(RelationKind.NAME, name)
            ContactUtils.putLabel(it, RelationAccountType.accountSpec(label.label, label.customLabel))
        }.build()

    override fun toMap() = mapOf("name" to name) + label.labelMap() + DataIdHolder.metadataMap(dataId)

    companion object {
        // A missing or non-String name throws; the label and dataId may be absent.
        fun fromMap(map: Map<*, *>) = Relation(map["name"] as String, DataIdHolder.label(map), DataIdHolder.metadata(map))
    }
}
