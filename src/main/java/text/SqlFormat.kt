package text

/** Builds SQL fragments and LIKE patterns from their parts. */
object SqlFormat {
    /**
     * Joined as is, with nothing escaped or quoted: wrap("%", "a", "%") gives "%a%".
     */
    fun wrap(prefix: String, value: String, suffix: String): String = prefix + value + suffix
}
