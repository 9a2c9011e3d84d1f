package fields

import android.content.ContentProviderOperation
import android.provider.ContactsContract.CommonDataKinds.Nickname
import contacts.website.DataIdHolder
import util.ContactUtils

/** A contact's name: the name row (data1 the display name, data2-data9 its parts) and the nickname row. */
data class StructuredName(
    val displayName: String? = null,
    val first: String? = null,
    val last: String? = null,
    val prefix: String? = null,
    val middle: String? = null,
    val suffix: String? = null,
    val firstPhonetic: String? = null,
    val middlePhonetic: String? = null,
    val lastPhonetic: String? = null,
    val nickname: String? = null,
    val dataId: DataIdHolder? = null,
) {
    /**
     * Same order as COLUMNS and KEYS; zip pairs the three lists by position, so they must stay
     * aligned.
     */
    private val parts get() = listOf(first, last, prefix, middle, suffix, firstPhonetic, middlePhonetic, lastPhonetic)

    /** The name row; the display name is written only when no part is, so the provider builds it from them. */
    fun buildInsertOperation(rawContactId: Long?, backReference: Int, isNewContact: Boolean, yieldAllowed: Boolean = false): ContentProviderOperation {
        // For a new contact the raw id is dropped, so the insert refers back to the raw contact at
        // backReference.
        val op = ContactUtils.dataInsert(rawContactId.takeUnless { isNewContact }, backReference, yieldAllowed, MIME_TYPE)
        // Null parts are skipped, but empty strings are still written.
        parts.zip(COLUMNS).forEach { (value, column) -> if (value != null) op.withValue(column, value) }
        // Only when every part is null; a given name alone writes data2 and leaves data1 for the
        // provider to build.
        if (parts.all { it == null }) op.withValue("data1", displayName)
        return op.build()
    }

    /** The nickname row. */
    fun buildSecondaryInsertOperation(rawContactId: Long?, backReference: Int, isNewContact: Boolean, yieldAllowed: Boolean = false): ContentProviderOperation =
        ContactUtils.dataInsert(rawContactId.takeUnless { isNewContact }, backReference, yieldAllowed, Nickname.CONTENT_ITEM_TYPE)
            .withValue(Nickname.NAME, nickname).build()

    /** This name, with what it lacks taken from [other] (the name and nickname rows are read apart). */
    fun mergeWith(other: StructuredName) = StructuredName(
        displayName ?: other.displayName, first ?: other.first, last ?: other.last, prefix ?: other.prefix,
        middle ?: other.middle, suffix ?: other.suffix, firstPhonetic ?: other.firstPhonetic,
        middlePhonetic ?: other.middlePhonetic, lastPhonetic ?: other.lastPhonetic, nickname ?: other.nickname,
        dataId ?: other.dataId,
    )

    /**
     * displayName and nickname are not in KEYS, so they are added by name.
     */
    fun toMap(): Map<String, Any?> = KEYS.zip(parts).toMap() + mapOf("displayName" to displayName, "nickname" to nickname) +
        DataIdHolder.metadataMap(dataId)

    companion object {
        const val MIME_TYPE = "vnd.android.cursor.item/name"
        // Matches the provider's name columns: data2 given, data3 family, data4 prefix, data5
        // middle, data6 suffix, data7-data9 phonetic given, middle and family.
        val COLUMNS = listOf("data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9")
        val KEYS = listOf("first", "last", "prefix", "middle", "suffix", "firstPhonetic", "middlePhonetic", "lastPhonetic")

        /** The trimmed text, or null when there is none. */
        fun trimmedOrNull(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

        fun fromMap(map: Map<*, *>): StructuredName {
            // Any key may be absent; a value that is not a String throws.
            val values = KEYS.map { map[it] as String? }
            return StructuredName(
                map["displayName"] as String?, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7],
                map["nickname"] as String?, DataIdHolder.metadata(map),
            )
        }
    }
}
