package contacts.website

import android.provider.ContactsContract.CommonDataKinds.Organization as OrganizationKind
import util.ContactUtils

/** An organization: data1 company, data4-data9 the rest. */
data class Organization(
    val company: String? = null,
    val title: String? = null,
    val department: String? = null,
    val jobDescription: String? = null,
    val symbol: String? = null,
    val phoneticName: String? = null,
    val officeLocation: String? = null,
    val dataId: DataIdHolder? = null,
) : DataRow {
    /**
     * Same order as COLUMNS and KEYS; zip pairs the three lists by position, so they must stay
     * aligned.
     */
    private val columns get() = listOf(company, title, department, jobDescription, symbol, phoneticName, officeLocation)

    override fun toInsertOperation(rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
        ContactUtils.dataInsert(rawContactId, backReference, yieldAllowed, OrganizationKind.CONTENT_ITEM_TYPE).also {
            // Blank values are skipped, and the rest are written trimmed, so " Sales " becomes
            // "Sales".
            columns.zip(COLUMNS).forEach { (value, column) -> if (hasValue(value)) it.withValue(column, value?.trim()) }
        }.build()

    /**
     * Values go into the map untrimmed, including blank ones.
     */
    override fun toMap() = KEYS.zip(columns).toMap() + DataIdHolder.metadataMap(dataId)

    companion object {
        val COLUMNS = listOf("data1", "data4", "data5", "data6", "data7", "data8", "data9")
        val KEYS = listOf("company", "title", "department", "jobDescription", "symbol", "phoneticName", "officeLocation")

        /** Whether a column has text worth writing. */
        fun hasValue(value: String?): Boolean = !value.isNullOrBlank()

        fun fromMap(map: Map<*, *>): Organization {
            val values = KEYS.map { map[it] as String? }
            // Positional: values[i] belongs to KEYS[i], and any key may be absent.
            return Organization(values[0], values[1], values[2], values[3], values[4], values[5], values[6], DataIdHolder.metadata(map))
        }
    }
}
