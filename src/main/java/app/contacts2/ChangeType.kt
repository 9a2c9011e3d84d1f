package app.contacts2

/** How a contact changed between two snapshots. */
internal enum class ChangeType {
    /**
     * jsonValue comes from these names, so renaming a constant changes what the event channel
     * sends.
     */
    ADDED, UPDATED, REMOVED;

    /** The name the event channel sends: "added", "updated" or "removed". */
    fun jsonValue(): String = name.lowercase()
}
