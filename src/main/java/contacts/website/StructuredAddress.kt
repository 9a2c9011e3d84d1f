package contacts.website

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import types.AddressAccountType
import util.ContactUtils

/** A postal address: data1 formatted, data4-data10 its parts. */
data class StructuredAddress(
    val formattedAddress: String? = null,
    val street: String? = null,
    val pobox: String? = null,
    val neighborhood: String? = null,
    val city: String? = null,
    val region: String? = null,
    val postcode: String? = null,
    val country: String? = null,
    val label: DataIdHolder = DataIdHolder(),
    val dataId: DataIdHolder? = null,
) : DataRow {
    /**
     * Same order as COLUMNS and KEYS; zip pairs them by position.
     */
    private val columns get() = listOf(formattedAddress, street, pobox, neighborhood, city, region, postcode, country)

    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, StructuredPostal.CONTENT_ITEM_TYPE).also {
            // Unlike Organization, blank values are written untrimmed; only null values are
            // skipped.
            columns.zip(COLUMNS).forEach { (value, column) -> if (value != null) it.withValue(column, value) }
            ContactUtils.putLabel(it, AddressAccountType.accountSpec(label.label, label.customLabel))
        }.build()

    override fun toMap() = KEYS.zip(columns).toMap() + label.labelMap() + DataIdHolder.metadataMap(dataId)

    companion object {
        val COLUMNS = listOf("data1", "data4", "data5", "data6", "data7", "data8", "data9", "data10")
        // "state" and "postalCode" are the channel's names for region and postcode; each key is
        // linked to its column by position, not by name.
        val KEYS = listOf("formatted", "street", "pobox", "neighborhood", "city", "state", "postalCode", "country")

        fun fromMap(map: Map<*, *>): StructuredAddress {
            val values = KEYS.map { map[it] as String? }
            // Positional, in KEYS order; every key may be absent.
            return StructuredAddress(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], DataIdHolder.label(map), DataIdHolder.metadata(map))
        }
    }
}
