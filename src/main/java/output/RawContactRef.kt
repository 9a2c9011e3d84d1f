package output

import app.accounts.model.AccountInfo

/** One raw contact of a contact, as the "identifiers" property lists it. */
data class RawContactRef(val id: String?, val sourceId: String?, val account: AccountInfo?) {
    /**
     * A null account is sent as a null map, not left out.
     */
    fun toMap(): Map<String, Any?> = mapOf("id" to id, "sourceId" to sourceId, "account" to account?.toMap())
}
