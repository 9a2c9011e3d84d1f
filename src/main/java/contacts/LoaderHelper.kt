/*
 * Loads contacts from the Android contacts provider into Contact objects keyed by contact id, in
 * up to three stages. A query on the Contacts table reads summary columns and, optionally, a
 * thumbnail photo. A query on the Data table reads detail rows of the chosen mime types, and an
 * optional query on RawContacts reads per-account identifiers. queryContactList first narrows ids
 * by a filter, by display-name order, by an account and by a count, then passes them in chunks to
 * BatchLoader; loadContact runs the same stages for one id. Data rows may be split by mime type
 * and queried on a shared four-thread pool, with each task filling its own map that the calling
 * thread then folds into the result through mergeContacts.
 */
package contacts

import app.accounts.model.AccountInfo
import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.support.v4.media.session.ContactHandlerOperations
import contacts.website.ContactPhoto
import core.CursorHelper
import model.Contact
import model.Contact as ContactResult
import contacts.ContactProjections.buildContactProjection
import contacts.ContactProjections.buildDataProjection
import contacts.ContactProjections.buildMimeTypes
import output.RawContactRef
import text.SqlFormat
import util.ContactUtils
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Holds no per-call state: every method builds its own maps and cursors, and only the executor is
 * shared between calls.
 */
object LoaderHelper {

    // Runs the data queries for the mime type groups concurrently.
    val executor: ExecutorService = Executors.newFixedThreadPool(4)

    /**
     * Reads the whole image behind photoUri into memory and merges it into any photo the contact
     * already has. A null or empty URI, a stream the resolver does not open, or any exception
     * while reading leaves the contact unchanged.
     */
    fun loadPhoto(
        contact: Contact,
        contentResolver: ContentResolver,
        photoUri: String?,
    ) {
        var photo: ContactPhoto? = null

        val uri = photoUri?.takeIf { it.isNotEmpty() }
        if (uri != null) {
            val bytes = try {
                // use closes the stream even when readBytes throws, and the catch then turns that
                // failure into null.
                contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
            } catch (e: Exception) {
                null
            }
            if (bytes != null) {
                photo = ContactPhoto(bytes)
            }
        }

        if (photo != null) {
            // An existing photo is merged with the new one rather than replaced.
            contact.photo = contact.photo?.merge(photo) ?: photo
        }
    }

    /**
     * Queries the Contacts table for the given ids and returns one Contact per row, in cursor
     * order, in a map keyed by _ID. The projection holds the requested fields plus the thumbnail
     * column when needsPhoto is set.
     */
    fun queryContacts(
        contentResolver: ContentResolver,
        ids: List<String>,
        fields: Set<String>,
        needsPhoto: Boolean,
    ): LinkedHashMap<String, Contact> {
        val contacts = LinkedHashMap<String, Contact>()
        val memberSelection = IdSelection.build(ids)
        val cursorHelper = CursorHelper
        val projection = buildContactProjection(fields, needsPhoto)
        contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            projection,
            memberSelection.selection,
            memberSelection.selectionArgs,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    // A null _ID becomes the empty string, which getOrCreateContact rejects, so
                    // continue skips that row.
                    val id = cursorHelper.getString(
                        cursor,
                        ContactsContract.Contacts._ID
                    ) ?: ""
                    val contact = getOrCreateContact(contacts, id) ?: continue

                    ContactUtils.fillContact(cursor, fields, contact)

                    if (needsPhoto) {
                        val photoUri = cursorHelper.getString(
                            cursor,
                            Contacts.PHOTO_THUMBNAIL_URI,
                        )
                        // The thumbnail is opened and read once per row, so a large result means
                        // one stream read per contact.
                        loadPhoto(contact, contentResolver, photoUri)
                    }
                } while (cursor.moveToNext())
            }
        }
        return contacts
    }

    /**
     * Adds a RawContactRef for each raw contact row to contacts already present in mapMap,
     * carrying the raw contact id, the source id and the account. An empty id list returns before
     * any query.
     */
    fun loadIdentifiers(
        contentResolver: ContentResolver,
        ids: List<String>,
        mapMap: LinkedHashMap<String, Contact>,
    ) {
        if (ids.isEmpty()) return

        val cursorHelper = CursorHelper

        // The selection is CONTACT_ID IN with one comma-joined placeholder per id, and the ids are
        // bound as arguments in the same order; two ids give two placeholders.
        contentResolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(
                RawContacts.CONTACT_ID,
                RawContacts._ID,
                RawContacts.SOURCE_ID,
                RawContacts.ACCOUNT_TYPE,
                RawContacts.ACCOUNT_NAME,
            ),
            SqlFormat.wrap(
                "${RawContacts.CONTACT_ID} IN (",
                ids.joinToString(",") { "?" },
                ")"
            ),
            ids.toTypedArray(),
            null,
        )?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val contactIdStr = cursorHelper.getString(c, RawContacts.CONTACT_ID) ?: continue
                    // Only contacts that mapMap already holds, as filled by queryContacts, get
                    // refs; rows for other contact ids are skipped.
                    val contact = mapMap[contactIdStr] ?: continue
                    val rawContactLong = cursorHelper.getLong(c, RawContacts._ID)
                    val idStr = rawContactLong.toString()
                    val sourceId = cursorHelper.getString(c, RawContacts.SOURCE_ID)
                    val rawAccountType = cursorHelper.getString(c, RawContacts.ACCOUNT_TYPE)
                    val rawAccountName = cursorHelper.getString(c, RawContacts.ACCOUNT_NAME)
                    // An account is attached only when both type and name are non-empty, so a raw
                    // contact with just one of them gets a null account.
                    val account = if (!rawAccountType.isNullOrEmpty() && !rawAccountName.isNullOrEmpty())
                        AccountInfo(rawAccountType, rawAccountName) else null
                    if (idStr != null || sourceId != null || account != null) {
                        contact.rawContacts.add(RawContactRef(idStr, sourceId, account))
                    }
                } while (c.moveToNext())
            }
        }
    }

    /**
     * Returns contacts for an optional filter, sorted by display name, optionally kept to those
     * with a raw contact in accountInfo and cut to count entries. The filter is resolved to
     * contact ids, Contacts is queried to fill mapMap and record ids in order, and the ids are
     * narrowed by account and count. The remaining ids then go in chunks to BatchLoader, which
     * writes into outputList.
     */
    fun queryContactList(
        contentResolver: ContentResolver,
        properties: Set<String>,
        filter: Map<String, Any?>?,
        accountInfo: AccountInfo?,
        count: Int?,
    ): List<ContactResult> {
        var filterIds: List<String>? = null

        if (filter != null) {
            // Only the first present key in this order is used: id, name, phone, email, group; a
            // filter with both name and phone searches by name alone.
            when {
                filter["id"] != null -> {
                    // A value that is not a List leaves filterIds null.
                    filterIds = filter["id"] as? List<String>
                }

                filter["name"] != null -> {
                    val name = filter["name"] as String
                    val baseUri = Contacts.CONTENT_FILTER_URI
                    // The name is URL-encoded as a path segment of the filter URI, and only
                    // contacts in a visible group are kept.
                    val filterUri = Uri.withAppendedPath(baseUri, Uri.encode(name))
                    filterIds = ContactHandlerOperations.distinctValues(
                        contentResolver,
                        filterUri,
                        Contacts._ID,
                        arrayOf(Contacts._ID),
                        "${Contacts.IN_VISIBLE_GROUP} = 1",
                        null,
                    )
                }

                filter["phone"] != null -> {
                    val phone = filter["phone"] as String
                    // The same substring pattern is bound to both the number column and the
                    // normalized-number column of phone rows; any % or _ in the input acts as a
                    // LIKE wildcard.
                    filterIds = ContactHandlerOperations.distinctValues(
                        contentResolver,
                        Phone.CONTENT_URI,
                        Phone.CONTACT_ID,
                        arrayOf(Phone.CONTACT_ID),
                        "${Phone.DATA1} LIKE ? OR ${Phone.DATA4} LIKE ?",
                        arrayOf(SqlFormat.wrap("%", phone, "%"), SqlFormat.wrap("%", phone, "%")),
                    )
                }

                filter["email"] != null -> {
                    val email = filter["email"] as String
                    // Matches the address column of email rows as a substring, in the same way as
                    // the phone filter.
                    filterIds = ContactHandlerOperations.distinctValues(
                        contentResolver,
                        Email.CONTENT_URI,
                        Email.CONTACT_ID,
                        arrayOf(Email.CONTACT_ID),
                        "${Email.DATA1} LIKE ?",
                        arrayOf(SqlFormat.wrap("%", email, "%")),
                    )
                }

                filter["group"] != null -> {
                    // Takes a single group row id; the bound arguments are the group id followed
                    // by the group membership mime type, matching the IN placeholder and then
                    // MIMETYPE = ? in that order.
                    val group = filter["group"] as String
                    val groupIds = listOf(group)
                    val joinedGroups = groupIds.joinToString(",") { "?" }
                    val parametersList = ArrayList<String>()
                    val selectionParts = mutableListOf<String>()
                    selectionParts.add("${GroupMembership.GROUP_ROW_ID} IN ($joinedGroups)")
                    parametersList.addAll(groupIds)
                    val selectionString =
                        selectionParts.joinToString(" AND ") + " AND ${Data.MIMETYPE} = ?"
                    val certainParams = mutableListOf<String>()
                    certainParams.addAll(parametersList)
                    certainParams.add(GroupMembership.CONTENT_ITEM_TYPE)
                    filterIds = ContactHandlerOperations.distinctValues(
                        contentResolver,
                        Data.CONTENT_URI,
                        Data.CONTACT_ID,
                        arrayOf(Data.CONTACT_ID),
                        selectionString,
                        certainParams.toTypedArray(),
                    )
                }
            }
        }
        val filterForQuery = ContactFilter(filterIds)

        val memberSelection = IdSelection.build(filterForQuery.ids)
        val mimeTypes = buildMimeTypes(properties)
        // The thumbnail is read from Contacts only when photo is the sole requested mime type.
        val requestPhoto = needsPhoto(mimeTypes)
        val dataProjection = buildDataProjection(properties)
        val queryProjection = buildContactProjection(properties, requestPhoto)
        val selection = memberSelection.selection
        val selectionArgs = memberSelection.selectionArgs
        val ids = mutableListOf<String>()
        // Display names are sorted ascending with the UNICODE collator; ids records this order and
        // the account and count steps keep it.
        val order = "${Contacts.DISPLAY_NAME} COLLATE UNICODE ASC"
        val mapMap = LinkedHashMap<String, Contact>()
        val cursorHelper = CursorHelper
        contentResolver.query(
            Contacts.CONTENT_URI,
            queryProjection,
            selection,
            selectionArgs,
            order,
        )?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val id = cursorHelper.getString(
                        c,
                        ContactsContract.Contacts._ID
                    ) ?: ""
                    val contact = getOrCreateContact(mapMap, id) ?: continue
                    ContactUtils.fillContact(c, properties, contact)
                    if (requestPhoto) {
                        val photoUri = cursorHelper.getString(
                            c,
                            Contacts.PHOTO_THUMBNAIL_URI,
                        )
                        loadPhoto(contact, contentResolver, photoUri)
                    }
                    // Reached only for rows with a non-empty id, since continue skips the add
                    // otherwise.
                    ids.add(id)
                } while (c.moveToNext())
            }
        }

        // Keeps only the contacts that have a raw contact in the given account.
        val filteredIds = if (accountInfo != null) {
            val contactIdsWithAccount = LinkedHashSet<String>()
            val idsList = if (ids.isEmpty()) {
                contentResolver.query(
                    RawContacts.CONTENT_URI,
                    arrayOf(RawContacts.CONTACT_ID),
                    "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?",
                    arrayOf(accountInfo.type, accountInfo.name),
                    null,
                )?.use { c ->
                    if (!c.moveToFirst()) emptyList()
                    else buildList {
                        do {
                            add(cursorHelper.getString(c, RawContacts.CONTACT_ID))
                        } while (c.moveToNext())
                    }.filterNotNull().toSet().toList()
                } ?: ids
            } else {
                // RawContactIdsByAccount is called per chunk of at most 900 contact ids and adds
                // into contactIdsWithAccount; for 2000 ids it runs three times, with 900, 900 and
                // 200 ids.
                val collectFn = RawContactIdsByAccount(
                    accountInfo,
                    contentResolver,
                    contactIdsWithAccount,
                    0
                )
                ids.chunked(900).forEach { chunk ->
                    collectFn(chunk)
                }
                contactIdsWithAccount.toList()
            }
            // Either branch is then intersected with ids, so an empty ids gives an empty list.
            // Filtering ids rather than idsList keeps the display-name order.
            val idSet = idsList.toSet()
            ids.filter { it in idSet }
        } else {
            ids
        }

        // A null count keeps all ids. With 3 ids, take(5) keeps 3, and a negative count makes take
        // throw IllegalArgumentException.
        val finalIds: List<String> = when (count) {
            null -> filteredIds
            else -> filteredIds.take(count)
        }

        // Returns before building the loader when nothing is left, which includes a count of 0.
        if (finalIds.isEmpty()) return emptyList()

        val outputList = mutableListOf<ContactResult>()
        val loadChunk = BatchLoader(
            mimeTypes,
            requestPhoto,
            contentResolver,
            accountInfo,
            properties,
            dataProjection,
            mapMap,
            outputList,
        )
        // Chunks hold at most 900 ids, so 1850 ids give three calls with 900, 900 and 50 ids in
        // sorted order, all adding to the same outputList.
        val chunks = finalIds.chunked(900)
        chunks.forEach { chunk ->
            loadChunk(chunk)
        }

        return outputList
    }

    /**
     * Loads one contact with the requested properties, or returns null when the lookup key does
     * not resolve or when no Contacts row exists for the id. Data rows, accounts and identifiers
     * are added to the Contact that queryContacts created, and withMetadata builds the result from
     * it.
     */
    fun loadContact(
        contentResolver: ContentResolver,
        id: String,
        properties: Set<String>,
        accountInfo: AccountInfo?,
        rawContactIdFilter: List<Long>?,
        lookupKey: Boolean,
    ): ContactResult? {
        // A lookup key is first resolved to the contact id.
        val resolvedId = if (lookupKey) {
            val inputUri =
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, id)
            val foundUri = ContactsContract.Contacts.lookupContact(contentResolver, inputUri)
            // lookupContact yields a contact URI whose last path segment is the contact id, and a
            // null URI makes the method return null.
            foundUri?.lastPathSegment ?: return null
        } else {
            id
        }

        val contactId = resolvedId
        val mimeTypes = buildMimeTypes(properties)
        val needsPhoto = needsPhoto(mimeTypes)
        val mapMap = queryContacts(contentResolver, listOf(contactId), properties, needsPhoto)
        val contact = mapMap[contactId] ?: return null

        val queryFields = buildDataProjection(properties)

        // Detail rows are skipped when no mime types are requested and when photo is the only one,
        // because queryContacts has already read the thumbnail in that case.
        if (mimeTypes.isNotEmpty() && !needsPhoto) {
            // contactIds is null, so queryDataRows selects by the single contactId; results merge
            // into mapMap, which holds the same Contact object as contact.
            queryInParallel(
                contentResolver,
                contactId,
                null,
                rawContactIdFilter,
                accountInfo,
                properties,
                queryFields,
                mimeTypes,
                mapMap,
            )
        }

        // Accounts are set after the merge, so they replace any accounts that mergeContacts copied
        // in.
        contact.accounts = getAccountsForContact(contentResolver, contactId)
        if (properties.contains("identifiers")) {
            loadIdentifiers(contentResolver, listOf(contactId), mapMap)
        }
        return contact.withMetadata(properties, contentResolver)
    }

    /**
     * An empty id returns null, which callers use to skip rows without an id; otherwise this
     * returns the existing entry or appends a new Contact to the map.
     */
    fun getOrCreateContact(map: LinkedHashMap<String, Contact>, id: String): Contact? {
        if (id.isEmpty()) return null
        return map.getOrPut(id) { Contact(id) }
    }

    /**
     * Folds each source contact into target and creates missing entries. Single-valued fields keep
     * the target's non-null value and take the source's only when the target's is null; photo and
     * name are merged when both sides have one. List fields get every source item appended, and
     * accounts are copied only when the target has none. When several sources are merged in turn,
     * the first non-null scalar wins.
     */
    fun mergeContacts(
        target: LinkedHashMap<String, Contact>,
        source: Map<String, Contact>,
    ) {
        for ((id, src) in source) {
            val dest = getOrCreateContact(target, id) ?: continue
            dest.displayName = dest.displayName ?: src.displayName
            dest.photo = when {
                dest.photo == null -> src.photo
                src.photo == null -> dest.photo
                else -> dest.photo!!.merge(src.photo!!)
            }
            dest.name = when {
                dest.name == null -> src.name
                src.name == null -> dest.name
                else -> dest.name!!.mergeWith(src.name!!)
            }
            dest.phoneNumbers.addAll(src.phoneNumbers)
            dest.emailAddresses.addAll(src.emailAddresses)
            dest.postalAddresses.addAll(src.postalAddresses)
            dest.organizations.addAll(src.organizations)
            dest.notes.addAll(src.notes)
            dest.urls.addAll(src.urls)
            dest.events.addAll(src.events)
            dest.relations.addAll(src.relations)
            dest.imProfiles.addAll(src.imProfiles)
            dest.starred = dest.starred ?: src.starred
            dest.nickname = dest.nickname ?: src.nickname
            dest.hasPhoto = dest.hasPhoto ?: src.hasPhoto
            dest.lastModified = dest.lastModified ?: src.lastModified
            if (dest.accounts.isEmpty()) {
                dest.accounts = src.accounts
            }
        }
    }

    // Splits the mime types into at most four groups; several groups are queried
    // on the executor and all results are merged into the target map.
    fun queryInParallel(
        contentResolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIdFilter: List<Long>?,
        accountInfo: AccountInfo?,
        fields: Set<String>,
        queryFields: List<String>,
        mimeTypes: Set<String>,
        target: LinkedHashMap<String, Contact>,
    ) {
        // There are at most four groups, because chunkSize is the ceiling of size divided by
        // min(4, size). Six mime types give chunkSize 2 and three groups; ten give chunkSize 3 and
        // groups of 3, 3, 3 and 1.
        val partitions = if (mimeTypes.isEmpty()) {
            emptyList()
        } else {
            val asList = mimeTypes.toList()
            val parallelism = minOf(4, asList.size)
            val chunkSize = (asList.size + parallelism - 1) / parallelism
            asList.chunked(chunkSize).map { it.toSet() }
        }

        if (partitions.isEmpty()) return

        // A single group runs on the calling thread, with no executor task.
        if (partitions.size == 1) {
            val rows = queryDataRows(
                contentResolver,
                contactId,
                contactIds,
                rawContactIdFilter,
                accountInfo,
                fields,
                queryFields,
                partitions.first()
            )
            mergeContacts(target, rows)
            return
        }

        val futures = ArrayList<Future<LinkedHashMap<String, Contact>>>(partitions.size)
        for (mimeSubset in partitions) {
            // Each task builds and returns its own map, so no two threads write the same map, and
            // target is touched only by the caller.
            val task = Callable {
                queryDataRows(
                    contentResolver,
                    contactId,
                    contactIds,
                    rawContactIdFilter,
                    accountInfo,
                    fields,
                    queryFields,
                    mimeSubset,
                )
            }
            futures.add(executor.submit(task))
        }

        // Results are merged in group order, so the first group's scalar values win. get blocks
        // until each task finishes and rethrows a task's failure wrapped in ExecutionException,
        // which leaves earlier groups already merged into target.
        for (future in futures) {
            val result = future.get()
            mergeContacts(target, result)
        }
    }

    /**
     * Queries Data rows and returns a new map of contacts keyed by CONTACT_ID and filled from
     * those rows. The selection ANDs a contact clause, the visible-group rule, a mime type IN list
     * and a raw contact IN list. For contactId 7 and mime types A and B, with no account or raw
     * filter, it is CONTACT_ID = ? AND IN_VISIBLE_GROUP = 1 AND MIMETYPE IN (?,?), with arguments
     * 7, A, B.
     */
    fun queryDataRows(
        contentResolver: ContentResolver,
        contactId: String?,
        contactIds: List<String>?,
        rawContactIdFilter: List<Long>?,
        accountInfo: AccountInfo?,
        fields: Set<String>,
        queryFields: List<String>,
        mimeTypes: Set<String>?,
    ): LinkedHashMap<String, Contact> {
        val mapMap = LinkedHashMap<String, Contact>()
        var queryColumns: Array<String>? = null
        val cursorHelper = CursorHelper

        val selectionParts = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()

        // contactId takes precedence over contactIds; when both are absent, no contact clause is
        // added and the rows of every visible contact match.
        if (contactId != null) {
            selectionParts.add("${Data.CONTACT_ID} = ?")
            selectionArgs.add(contactId)
        } else if (contactIds != null && contactIds.isNotEmpty()) {
            val placeholders = contactIds.joinToString(",") { "?" }
            selectionParts.add("${Data.CONTACT_ID} IN ($placeholders)")
            selectionArgs.addAll(contactIds)
        }

        selectionParts.add("${Data.IN_VISIBLE_GROUP} = 1")

        if (!mimeTypes.isNullOrEmpty()) {
            val mimeList = mimeTypes
            val placeholders = mimeList.joinToString(",") { "?" }
            selectionParts.add("${Data.MIMETYPE} IN ($placeholders)")
            selectionArgs.addAll(mimeList)
        }

        // An explicit rawContactIdFilter wins over accountInfo; with only an account, that
        // account's raw contact ids are looked up for the given contacts. A null or empty result
        // adds no raw contact clause.
        val finalRawContactIds = when {
            rawContactIdFilter != null -> rawContactIdFilter
            accountInfo != null -> {
                when {
                    contactIds != null && contactIds.isNotEmpty() -> {
                        val collectedSet = ArrayList<Long>()
                        val fn = RawContactIdsByAccount(
                            accountInfo,
                            contentResolver,
                            collectedSet,
                            1
                        )
                        // Runs the lookup per chunk of at most 900 contact ids, adding into
                        // collectedSet.
                        val chunksLocal = contactIds.chunked(900)
                        chunksLocal.forEach { chunk ->
                            fn(chunk)
                        }
                        collectedSet
                    }

                    contactId != null -> {
                        queryRawContactIdsByAccount(contentResolver, contactId, accountInfo)
                    }

                    else -> null
                }
            }

            else -> null
        }

        if (!finalRawContactIds.isNullOrEmpty()) {
            val rawIdsPlaceholders = finalRawContactIds.joinToString(",") { "?" }
            selectionParts.add("${Data.RAW_CONTACT_ID} IN ($rawIdsPlaceholders)")
            // Each value is written as a plain decimal string for the argument.
            val mapped = finalRawContactIds.map { it.toString() }
            selectionArgs.addAll(mapped)
        }

        val selection = selectionParts.joinToString(" AND ")
        // queryColumns is never assigned, so with no arguments the selection arguments are null
        // rather than an empty array.
        val args = if (selectionArgs.isNotEmpty()) selectionArgs.toTypedArray() else queryColumns

        contentResolver.query(
            Data.CONTENT_URI,
            queryFields.toTypedArray(),
            selection,
            args,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    // As in queryContacts, rows with a null CONTACT_ID are skipped.
                    val id = cursorHelper.getString(cursor, Data.CONTACT_ID) ?: ""
                    val contact = getOrCreateContact(mapMap, id) ?: continue
                    ContactUtils.fillContactData(cursor, fields, contact)
                } while (cursor.moveToNext())
            }
        }

        return mapMap
    }

    /**
     * Returns true only for exactly one mime type that is the photo type. Photo requested together
     * with other types gives false, so the Contacts thumbnail is not read.
     */
    fun needsPhoto(parts: Set<String>): Boolean =
        parts.size == 1 && parts.contains(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
}
