package contacts.website

/**
 * A data row's metadata or label. As metadata it holds the row's id ([value]); as a label, the
 * label's name ([label]) and a custom label's text ([customLabel]).
 */
data class DataIdHolder(val value: String? = null, val label: String? = null, val customLabel: String? = null) {
    /** The label as the channel carries it. */
    fun labelMap(): Map<String, Any?> = mapOf("label" to label, "customLabel" to customLabel)

    /**
     * metadata() returns null for a missing dataId rather than a holder with a null value; a
     * dataId of any type, number or string, is kept as text.
     */
    companion object {
        /** The label of a field map. */
        fun label(map: Map<*, *>) = DataIdHolder(null, map["label"] as String?, map["customLabel"] as String?)

        /** The metadata of a field map: its data id, or null when it has none. */
        fun metadata(map: Map<*, *>) = map["dataId"]?.let { DataIdHolder(it.toString()) }

        /** The metadata as the channel carries it. */
        fun metadataMap(metadata: DataIdHolder?): Map<String, Any?> = mapOf("dataId" to metadata?.value)
    }
}
