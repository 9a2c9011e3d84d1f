package contacts

import android.content.ContentResolver
import app.accounts.model.AccountInfo
import model.Contact
import contacts.LoaderHelper as ContactsQuery

/**
 * Loads one batch of contact ids: runs the main query when needed, attaches accounts and
 * identifiers, then converts the loaded contacts into the output collection.
 */
class BatchLoader : (List<String>) -> Any {
    // 0: results go into a list, 1: results go into a map keyed by contact id
    val mode: Int
    val mimeTypes: Set<String>
    val needsPhoto: Boolean
    val resolver: ContentResolver
    val fields: Set<String>
    val dataProjection: List<String>
    val contacts: LinkedHashMap<String, Contact>

    // mode 0: the account filter, mode 1: the raw contact ids per contact id
    val filter: Any?

    // mode 0: ArrayList of converted contacts, mode 1: LinkedHashMap of converted contacts
    val results: Any

    constructor(
        mimeTypes: Set<String>,
        needsPhoto: Boolean,
        resolver: ContentResolver,
        fields: Set<String>,
        dataProjection: List<String>,
        contacts: LinkedHashMap<String, Contact>,
        rawContactIdsByContact: Map<String, List<Long>>,
        results: LinkedHashMap<String, out Any?>
    ) {
        // Mode is fixed by the constructor chosen; invoke casts filter and results on that
        // assumption.
        mode = 1
        this.mimeTypes = mimeTypes
        this.needsPhoto = needsPhoto
        this.resolver = resolver
        this.fields = fields
        this.dataProjection = dataProjection
        this.contacts = contacts
        filter = rawContactIdsByContact
        this.results = results
    }

    constructor(
        mimeTypes: Set<String>,
        needsPhoto: Boolean,
        resolver: ContentResolver,
        accountFilter: AccountInfo?,
        fields: Set<String>,
        dataProjection: List<String>,
        contacts: LinkedHashMap<String, Contact>,
        results: MutableList<out Any>
    ) {
        mode = 0
        this.mimeTypes = mimeTypes
        this.needsPhoto = needsPhoto
        this.resolver = resolver
        filter = accountFilter
        this.fields = fields
        this.dataProjection = dataProjection
        this.contacts = contacts
        this.results = results
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(batchIds: List<String>): Any {
        when (mode) {
            0 -> {
                val accountFilter = filter as AccountInfo?
                val output = results as ArrayList<Any>
                // The main query is skipped when no mime types are requested or when needsPhoto
                // is set; contacts must then already be present in the shared map, or they are
                // silently left out.
                if (!mimeTypes.isEmpty() && !needsPhoto) {
                    ContactsQuery.queryInParallel(resolver, null, batchIds, null, accountFilter, fields, dataProjection, mimeTypes, contacts)
                }
                // One accounts lookup covers the whole batch; ids with no entry get an empty list
                // rather than keeping a stale value from an earlier load.
                val accountsByContactId = getAccountsForContacts(resolver, batchIds)
                for (id in batchIds) {
                    val contact = contacts[id]
                    if (contact != null) {
                        contact.accounts = accountsByContactId[id] ?: emptyList()
                    }
                }
                // Identifiers load after accounts so both are on the contact before conversion
                // below.
                if (fields.contains("identifiers")) {
                    ContactsQuery.loadIdentifiers(resolver, batchIds, contacts)
                }
                // Converted items are gathered first and appended in one call, so the output keeps
                // batch order and never holds a partial batch from this path.
                val converted = ArrayList<Any>()
                for (id in batchIds) {
                    val item = contacts[id]?.withMetadata(fields, resolver)
                    if (item != null) {
                        converted.add(item)
                    }
                }
                output.addAll(converted)
                return Unit
            }
            else -> {
                val output = results as LinkedHashMap<String, Any?>
                // Only raw contact ids of this batch are passed on; an id missing from the map
                // contributes none instead of failing.
                val rawContactIdsByContact = filter as Map<String, List<Long>>
                val rawContactIds = ArrayList<Long>()
                for (id in batchIds) {
                    (rawContactIdsByContact[id] ?: emptyList()).toCollection(rawContactIds)
                }
                if (!mimeTypes.isEmpty() && !needsPhoto) {
                    // Unlike mode 0, no account filter is applied here; the query is narrowed by
                    // raw contact ids instead.
                    ContactsQuery.queryInParallel(resolver, null, batchIds, rawContactIds, null, fields, dataProjection, mimeTypes, contacts)
                }
                val accountsByContactId = getAccountsForContacts(resolver, batchIds)
                for (id in batchIds) {
                    val contact = contacts[id]
                    if (contact != null) {
                        contact.accounts = accountsByContactId[id] ?: emptyList()
                    }
                }
                if (fields.contains("identifiers")) {
                    ContactsQuery.loadIdentifiers(resolver, batchIds, contacts)
                }
                for (id in batchIds) {
                    val contact = contacts[id]
                    if (contact != null) {
                        // Keyed by contact id, so a repeated id in a batch overwrites its earlier
                        // entry rather than duplicating it.
                        output[id] = contact.withMetadata(fields, resolver)
                    }
                }
                return Unit
            }
        }
    }
}
