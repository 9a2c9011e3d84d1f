/*
 * Summary of one thread: last message time, recipient, snippet and counts.
 */
package app.sms

data class ThreadSummaryRow(
    val threadId: Int,
    val lastMessageAtMillis: Long?,
    val recipientId: Long?,
    val snippet: String,
    val messageCount: Int,
    val unreadCount: Int,
)
