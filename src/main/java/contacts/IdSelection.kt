package contacts

/** The contact ids a list of contacts is narrowed to; null ids mean every contact. */
data class ContactFilter(val ids: List<String>?)

/** The selection of contacts by their _id. */
object IdSelection {
    /** Every contact for null ids, none for no ids, else those ids. */
    fun build(ids: List<String>?): QuerySelection = when {
        // "1" is true for every row, so null ids select all contacts.
        ids == null -> QuerySelection("1", null)
        // "0" matches no row, so an empty id list selects nothing rather than everything.
        ids.isEmpty() -> QuerySelection("0", null)
        else -> QuerySelection("_id IN (${ids.joinToString(",") { "?" }})", ids.toTypedArray())
    }
}

/** Orders values by what the mapper makes of them, as Comparable values. */
class BatchMapper(private val mapper: (Any) -> Any) : Comparator<Any?> {
    /**
     * The mapper's results must be Comparable with each other, or the cast fails when compared;
     * null values sort first.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(a?.let(mapper) as Comparable<Any>?, b?.let(mapper) as Comparable<Any>?)
}
