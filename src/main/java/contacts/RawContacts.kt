/*
 * Reads raw contact rows from the contacts provider to find which accounts hold a contact and
 * which raw contact should receive writes. The single and batch account lookups turn rows into
 * AccountInfo values and then into maps. The batch version passes a shared map to RawContactLookup
 * for each chunk of ids. getDefaultAccount picks the account for new contacts by platform version.
 * findPreferredRawContactId scores raw contacts by how many contact fields point at them, then
 * falls back to a raw contact in that default account found through queryRawContactIdsByAccount.
 */
package contacts

import app.accounts.model.AccountInfo
import android.content.ContentResolver
import android.os.Build
import android.provider.ContactsContract
import core.CursorHelper
import contacts.website.DataIdHolder
import model.Contact

/**
 * A null cursor or a cursor with no rows gives an empty list.
 */
fun getAccountsForContact(resolver: ContentResolver, contactId: String): List<Map<String, String>> {
    val accounts = resolver.query(
        ContactsContract.RawContacts.CONTENT_URI,
        arrayOf("account_type", "account_name"),
        "contact_id = ? AND account_type IS NOT NULL AND account_name IS NOT NULL",
        arrayOf(contactId),
        null
    )?.use { cursor ->
        val rows: List<AccountInfo?> = if (!cursor.moveToFirst()) {
            emptyList()
        } else {
            buildList {
                do {
                    val type = CursorHelper.getString(cursor, "account_type")
                    val name = CursorHelper.getString(cursor, "account_name")
                    // The query already excludes SQL NULL, so this step turns rows with an empty
                    // type or name into null entries, which are dropped below.
                    add(if (!name.isNullOrEmpty() && !type.isNullOrEmpty()) AccountInfo(type, name) else null)
                } while (cursor.moveToNext())
            }
        }
        // toSet merges rows whose AccountInfo values are equal, so two raw contacts in one account
        // give one map, and it keeps the order of first appearance.
        rows.filterNotNull().toSet().map { it.toMap() }
    }
    return accounts ?: emptyList()
}

fun getAccountsForContacts(
    resolver: ContentResolver,
    contactIds: List<String>
): Map<String, List<Map<String, String>>> {
    // An empty id list returns at once without querying.
    if (contactIds.isEmpty()) return emptyMap()

    val result = LinkedHashMap<String, MutableSet<AccountInfo>>()
    val lookup = RawContactLookup(resolver, result, 0)
    // Look the ids up in chunks of 900
    if (contactIds.isNotEmpty()) {
        // Each chunk is one lookup call, so 2000 ids run as chunks of 900, 900 and 200.
        contactIds.chunked(900).forEach { lookup.invoke(it) }
    }

    // Each contact's account set becomes a list of maps, keeping the order in which contact ids
    // were first added.
    return result.mapValues { it.value.map { acc -> acc.toMap() } }
}

/**
 * The resolver defaults to the receiver; the result is null below API 33 or when no source gives
 * an account with a non-empty name and type.
 */
fun ContentResolver.getDefaultAccount(resolver: ContentResolver = this): AccountInfo? {
    // Default account for new contacts (API 36)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
        // On API 36 a usable account returns at once; an empty name or type falls through to the
        // settings default.
        ContactsContract.RawContacts.DefaultAccount.getDefaultAccountForNewContacts(resolver).account
            ?.takeIf { it.name.isNotEmpty() && it.type.isNotEmpty() }
            ?.let { return AccountInfo(it.type, it.name) }
    }
    // System-wide default contacts account (API 33+)
    val defaultAccount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContactsContract.Settings.getDefaultAccount(resolver) else null
    return defaultAccount
        ?.takeIf { it.name.isNotEmpty() && it.type.isNotEmpty() }
        ?.let { AccountInfo(it.type, it.name) }
}

/**
 * Picks the raw contact to write to: the highest score above zero among rawContactIds, else the first raw
 * contact in the default account, else the first id given; throws when rawContactIds is empty and
 * no default account match exists.
 */
fun findPreferredRawContactId(
    resolver: ContentResolver,
    contact: Contact,
    contactId: String,
    rawContactIds: List<Long>,
    defaultAccountFetcher: () -> AccountInfo?
): Long {
    val preferredId: Long? = if (rawContactIds.isNotEmpty()) {
        // Find the RawContact that contains the most properties for this contact
        val rawContactIdSet = rawContactIds.map { it.toString() }.toSet()
        // Every candidate starts at 0, so ids with no matching field still take part in the max.
        val rawContactScores = buildMap<Long, Int> {
            for (rawContactId in rawContactIds) {
                put(rawContactId, 0)
            }

            fun countMatch(holder: DataIdHolder?) {
                // A field without a holder or a holder value is skipped.
                val dataId = holder?.value ?: return
                // A value counts only when it equals a candidate id as text; with ids [42, 57],
                // the value "42" gives 42 one point.
                if (rawContactIdSet.contains(dataId)) {
                    val rawContactId = dataId.toLongOrNull()
                    if (rawContactId != null && rawContactIds.contains(rawContactId)) {
                        put(rawContactId, getOrDefault(rawContactId, 0) + 1)
                    }
                }
            }

            // Count the fields that point at each raw contact
            contact.name?.let { countMatch(it.dataId) }
            contact.phoneNumbers.forEach { countMatch(it.dataId) }
            contact.emailAddresses.forEach { countMatch(it.dataId) }
            contact.postalAddresses.forEach { countMatch(it.dataId) }
            contact.organizations.forEach { countMatch(it.dataId) }
            // URLs carry their id holder in metadata.
            contact.urls.forEach { countMatch(it.metadata) }
            contact.imProfiles.forEach { countMatch(it.dataId) }
            contact.events.forEach { countMatch(it.dataId) }
            contact.relations.forEach { countMatch(it.dataId) }
            contact.notes.forEach { countMatch(it.dataId) }
        }

        // Return the RawContact with the highest score, when any field points at one
        rawContactScores.entries.maxByOrNull { it.value }?.takeIf { it.value > 0 }?.key
    } else {
        // With no candidates, the default account decides.
        null
    }
    if (preferredId != null) return preferredId

    // Otherwise prefer a raw contact of the default account
    defaultAccountFetcher()?.let {
        // Only this contact's raw contacts in the default account are queried, and the first id
        // returned wins.
        queryRawContactIdsByAccount(resolver, contactId, it)
            .firstOrNull()
            ?.also { id -> return id }
    }
    // With ids [42, 57], no matching field and no default-account match, this gives 42.
    return rawContactIds.first()
}

fun queryRawContactIdsByAccount(
    resolver: ContentResolver,
    contactId: String?,
    account: AccountInfo
): List<Long> {
    // Clauses and arguments are added in the same order so each ? binds to the right value; a null
    // contactId matches every raw contact of the account.
    val selection = buildList {
        add("account_type = ?")
        add("account_name = ?")
        if (contactId != null) add("contact_id = ?")
    }.joinToString(" AND ")
    val args = buildList {
        add(account.type)
        add(account.name)
        if (contactId != null) add(contactId)
    }

    val ids = resolver.query(
        ContactsContract.RawContacts.CONTENT_URI,
        arrayOf("_id"),
        selection,
        args.toTypedArray(),
        null
    )?.use { cursor ->
        val rows: List<Long?> = if (!cursor.moveToFirst()) {
            emptyList()
        } else {
            buildList {
                do {
                    // Rows whose _id reads as null are dropped by filterNotNull below.
                    add(CursorHelper.getLongOrNull(cursor, "_id"))
                } while (cursor.moveToNext())
            }
        }
        rows.filterNotNull()
    }
    return ids ?: emptyList()
}

/**
 * The contact filter is always applied and the account filter only when an account is given; a
 * null account returns all of the contact's raw contacts.
 */
fun queryRawContactIdsByContact(
    resolver: ContentResolver,
    contactId: String,
    account: AccountInfo?
): List<Long> {
    // Each clause is paired with its argument in the same step, keeping the placeholders aligned.
    val selection = mutableListOf("contact_id = ?")
    val args = mutableListOf(contactId)
    if (account != null) {
        selection.add("account_type = ?")
        args.add(account.type)
        selection.add("account_name = ?")
        args.add(account.name)
    }

    val ids = resolver.query(
        ContactsContract.RawContacts.CONTENT_URI,
        arrayOf("_id"),
        selection.joinToString(" AND "),
        args.toTypedArray(),
        null
    )?.use { cursor ->
        val rows: List<Long?> = if (!cursor.moveToFirst()) {
            emptyList()
        } else {
            buildList {
                do {
                    add(CursorHelper.getLongOrNull(cursor, "_id"))
                } while (cursor.moveToNext())
            }
        }
        rows.filterNotNull()
    }
    // A null cursor gives an empty list instead of failing.
    return ids ?: emptyList()
}
