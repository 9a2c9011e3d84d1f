package app.text

/** Reads ids that travel as text. */
object NumberParser {
    /** The number that [text] spells, ignoring surrounding blanks; null when it spells none. */
    fun toLongOrNull(text: String): Long? = text.trim().toLongOrNull()
}
