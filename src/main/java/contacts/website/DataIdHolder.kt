package contacts.website

/**
 * A data row's metadata or label. As metadata it holds the row's id ([value]); as a label, the
 * label's name ([accountType]) and a custom label's text ([accountName]).
 */
data class DataIdHolder(val value: String? = null, val accountType: String? = null, val accountName: String? = null) {
    val dataId: String? get() = value
    val id: String? get() = value
    val type: String? get() = accountType
    val name: String? get() = accountName
    val label: String? get() = accountType
    val customLabel: String? get() = accountName

    /** The label as the channel carries it. */
    fun labelMap(): Map<String, Any?> = mapOf("label" to accountType, "customLabel" to accountName)

    companion object {
        /** The label of a field map. */
        fun label(map: Map<*, *>) = DataIdHolder(null, map["label"] as String?, map["customLabel"] as String?)

        /** The metadata of a field map: its data id, or null when it has none. */
        fun metadata(map: Map<*, *>) = map["dataId"]?.let { DataIdHolder(it.toString()) }

        /** The metadata as the channel carries it. */
        fun metadataMap(metadata: DataIdHolder?): Map<String, Any?> = mapOf("dataId" to metadata?.value)
    }
}
