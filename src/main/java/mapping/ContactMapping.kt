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
    fun maps(key: String) = (this[key] as List<*>?).orEmpty().filterIsInstance<Map<*, *>>()
    return Contact(this["id"]?.toString()).also { c ->
        c.displayName = this["displayName"] as String?
        c.name = (this["name"] as Map<*, *>?)?.let(StructuredName::fromMap)
        maps("phones").mapTo(c.phoneNumbers, BlockedNumber::fromMap)
        maps("emails").mapTo(c.emailAddresses, Email::fromMap)
        maps("addresses").mapTo(c.postalAddresses, StructuredAddress::fromMap)
        maps("organizations").mapTo(c.organizations, Organization::fromMap)
        maps("websites").mapTo(c.urls, WebsiteEntry::fromMap)
        maps("socialMedias").mapTo(c.imProfiles, SipAddress::fromMap)
        maps("events").mapTo(c.events, Event::fromMap)
        maps("relations").mapTo(c.relations, Relation::fromMap)
        maps("notes").mapTo(c.notes, Note::fromMap)
        c.starred = this["isFavorite"] as Boolean?
        c.ringtone = this["ringtone"] as String?
        c.sendToVoicemail = this["sendToVoicemail"] as Boolean?
        val thumbnail = bytes(this["thumbnail"])
        val photo = bytes(this["photo"])
        if (thumbnail != null || photo != null) c.photo = ContactPhoto(thumbnail, photo)
        c.metadata = (this["metadata"] as Map<*, *>?)?.let { metadata ->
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
