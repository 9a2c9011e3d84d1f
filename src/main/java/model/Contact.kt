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
    var displayName: String? = null
    var name: StructuredName? = null
    val blockedNumbers = mutableListOf<BlockedNumber>()
    val emails = mutableListOf<Email>()
    val addresses = mutableListOf<StructuredAddress>()
    val organizations = mutableListOf<Organization>()
    val websites = mutableListOf<WebsiteEntry>()
    val sipAddresses = mutableListOf<SipAddress>()
    val events = mutableListOf<Event>()
    val relations = mutableListOf<Relation>()
    val others = mutableListOf<Note>()
    var starred: Boolean? = null
    var ringtone: String? = null
    var sendToVoicemail: Boolean? = null
    var lastModified: Long? = null
    var lookupKey: String? = null
    var hasPhoto: Boolean? = null
    var photo: ContactPhoto? = null
    var accounts: List<Map<String, String>> = emptyList()
    val rawContacts = mutableListOf<RawContactRef>()
    var metadata: ContactMetadata? = null

    // The loaders' names of the same fields.
    var website: StructuredName?
        get() = name
        set(value) { name = value }
    var nickname: String?
        get() = name?.nickname
        set(value) { name = name?.copy(nickname = value) ?: value?.let { StructuredName(nickname = it) } }
    val phoneNumbers get() = blockedNumbers
    val emailAddresses get() = emails
    val postalAddresses get() = addresses
    val urls get() = websites
    val imProfiles get() = sipAddresses
    val notes get() = others

    /** The loaded contact as the channel gets it, with the [fields] it was read with as metadata. */
    fun toContact(fields: Set<String>, resolver: ContentResolver): Contact = also { metadata = ContactMetadata(fields) }

    fun buildResult(fields: Set<String>, resolver: ContentResolver): Contact = toContact(fields, resolver)

    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "displayName" to displayName,
        "name" to name?.toMap(),
        "phones" to blockedNumbers.map { it.toMap() },
        "emails" to emails.map { it.toMap() },
        "addresses" to addresses.map { it.toMap() },
        "organizations" to organizations.map { it.toMap() },
        "websites" to websites.map { it.toMap() },
        "socialMedias" to sipAddresses.map { it.toMap() },
        "events" to events.map { it.toMap() },
        "relations" to relations.map { it.toMap() },
        "notes" to others.map { it.toMap() },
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
