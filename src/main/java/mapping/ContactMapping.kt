package mapping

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
import model.Contact
import model.ContactMetadata

/** The contact that a caller sends, in the keys that [Contact.toMap] writes. */
fun Map<String, Any?>.toContact(): Contact {
    // A missing list reads as empty, and entries that are not maps are dropped.
    fun maps(key: String) = (this[key] as List<*>?).orEmpty().filterIsInstance<Map<*, *>>()
    // An id of any type is turned into text.
    return Contact(this["id"]?.toString()).also { contact ->
        contact.displayName = this["displayName"] as String?
        contact.name = (this["name"] as Map<*, *>?)?.let(StructuredName::fromMap)
        // mapTo appends to the contact's own lists.
        maps("phones").mapTo(contact.phoneNumbers, BlockedNumber::fromMap)
        maps("emails").mapTo(contact.emailAddresses, Email::fromMap)
        maps("addresses").mapTo(contact.postalAddresses, StructuredAddress::fromMap)
        maps("organizations").mapTo(contact.organizations, Organization::fromMap)
        maps("websites").mapTo(contact.urls, WebsiteEntry::fromMap)
        maps("socialMedias").mapTo(contact.imProfiles, SipAddress::fromMap)
        maps("events").mapTo(contact.events, Event::fromMap)
        maps("relations").mapTo(contact.relations, Relation::fromMap)
        maps("notes").mapTo(contact.notes, Note::fromMap)
        // Absent flags stay null rather than false.
        contact.starred = this["isFavorite"] as Boolean?
        contact.ringtone = this["ringtone"] as String?
        contact.sendToVoicemail = this["sendToVoicemail"] as Boolean?
        val thumbnail = bytes(this["thumbnail"])
        val photo = bytes(this["photo"])
        // A photo is set only when either size is sent; otherwise it stays as Contact creates it.
        if (thumbnail != null || photo != null) contact.photo = ContactPhoto(thumbnail, photo)
        // Only String properties are kept, and duplicates collapse in the set.
        contact.metadata = (this["metadata"] as Map<*, *>?)?.let { metadata ->
            ContactMetadata((metadata["properties"] as List<*>?).orEmpty().filterIsInstance<String>().toSet())
        }
    }
}

/** Bytes as the channel's codec hands them over, or as a list of numbers. */
private fun bytes(value: Any?): ByteArray? = when (value) {
    is ByteArray -> value
    is List<*> -> ByteArray(value.size) { (value[it] as Number).toByte() }
    else -> null
}
