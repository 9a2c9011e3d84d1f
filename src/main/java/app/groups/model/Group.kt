/*
 * Holds a contact group and maps it for the channel: name first, id always (even null), account
 * and count only when non-null.
 */
package app.groups.model

import app.accounts.model.AccountInfo

data class Group(
    val id: String?,
    val name: String,
    val account: AccountInfo?,
    val contactCount: Int?,
) {
    fun toMap(): LinkedHashMap<String, Any?> = linkedMapOf<String, Any?>("name" to name).apply {
        this["id"] = id
        account?.let { this["account"] = it.toMap() }
        contactCount?.let { this["contactCount"] = it }
    }
}
