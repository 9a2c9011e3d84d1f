package app.contacts2

import contacts.snapshot.ContactHashSnapshot

/** Kind 0 makes the watcher's snapshot of the contacts, once, when the watcher first reads it. */
internal class ConversationRow(private val kind: Int, private val target: Any) : () -> Any {
    /**
     * The target must be a ContactWatcher, or the cast throws.
     */
    override fun invoke(): Any = ContactHashSnapshot((target as ContactWatcher).context.contentResolver)
}
