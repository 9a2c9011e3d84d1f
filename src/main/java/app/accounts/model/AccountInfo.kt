/*
 * Holds one account's type and name and turns them into a map for the channel reply.
 */
package app.accounts.model

data class AccountInfo(
    val type: String,
    val name: String
) {
    fun toMap(): Map<String, String> = mapOf("type" to type, "name" to name)

    override fun toString(): String = "Account(type=$type, name=$name)"
}
