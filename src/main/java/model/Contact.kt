package model

import android.content.ContentResolver
import contacts.website.BlockedNumber
import contacts.website.ContactPhoto
import contacts.website.Email
import contacts.website.Event
import contacts.website.Note
import contacts.website.Organization
import contacts.website.Relation
import contacts.website.SipAddress
import contacts.website.StructuredAddress
import contacts.website.WebsiteEntry
import fields.StructuredName
import output.RawContactRef

/** The properties a contact was read with, which an update of it then writes. */
data class ContactMetadata(val properties: Set<String>)

/**
 * A contact: the loaders fill it row by row, [toMap] sends it, and mapping.toContact reads such a
 * map back, with its [metadata], for the writers.
 */
class Contact(val id: String?) {
    /**
     * Read with the contact row only; every other field is left as it was unless its own field was
     * asked for.
     */
    var displayName: String? = null
    var name: StructuredName? = null
    /**
     * Data rows are appended in cursor order, so each list keeps the order the loader met its rows
     * in.
     */
    val phoneNumbers = mutableListOf<BlockedNumber>()
    val emailAddresses = mutableListOf<Email>()
    val postalAddresses = mutableListOf<StructuredAddress>()
    val organizations = mutableListOf<Organization>()
    val urls = mutableListOf<WebsiteEntry>()
    val imProfiles = mutableListOf<SipAddress>()
    val events = mutableListOf<Event>()
    val relations = mutableListOf<Relation>()
    val notes = mutableListOf<Note>()
    var starred: Boolean? = null
    var ringtone: String? = null
    var sendToVoicemail: Boolean? = null
    var lastModified: Long? = null
    var lookupKey: String? = null
    var hasPhoto: Boolean? = null
    var photo: ContactPhoto? = null
    var accounts: List<Map<String, String>> = emptyList()
    val rawContacts = mutableListOf<RawContactRef>()
    /**
     * Null until withMetadata sets it; toMap then sends "metadata" as null.
     */
    var metadata: ContactMetadata? = null

    /**
     * The nickname lives inside name. With no name, setting a value creates a StructuredName
     * holding only the nickname, and setting null leaves name null.
     */
    var nickname: String?
        get() = name?.nickname
        set(value) { name = name?.copy(nickname = value) ?: value?.let { StructuredName(nickname = it) } }

    /** The loaded contact as the channel gets it, with the [fields] it was read with as metadata. */
    fun withMetadata(fields: Set<String>, resolver: ContentResolver): Contact = also { metadata = ContactMetadata(fields) }

    /**
     * Keys differ from property names ("phones", "isFavorite", "timestamp"). Both photo keys come
     * from the one photo, and properties are sorted so their order does not depend on the set.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "displayName" to displayName,
        "name" to name?.toMap(),
        "phones" to phoneNumbers.map { it.toMap() },
        "emails" to emailAddresses.map { it.toMap() },
        "addresses" to postalAddresses.map { it.toMap() },
        "organizations" to organizations.map { it.toMap() },
        "websites" to urls.map { it.toMap() },
        "socialMedias" to imProfiles.map { it.toMap() },
        "events" to events.map { it.toMap() },
        "relations" to relations.map { it.toMap() },
        "notes" to notes.map { it.toMap() },
        "isFavorite" to starred,
        "ringtone" to ringtone,
        "sendToVoicemail" to sendToVoicemail,
        "timestamp" to lastModified,
        "thumbnail" to photo?.thumbnail,
        "photo" to photo?.fullSize,
        "lookupKey" to lookupKey,
        "rawContacts" to rawContacts.map { it.toMap() },
        "accounts" to accounts,
        "metadata" to metadata?.let { mapOf("properties" to it.properties.sorted()) },
    )
}
