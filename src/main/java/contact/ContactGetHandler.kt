/*
 * Answers the "get" channel call with one contact built from the first row of the device's profile
 * table. The requested property names decide the MIME types, the data and contact projections, and
 * whether a photo is loaded. The profile row is filled into a Contact kept in an insertion-ordered
 * map keyed by its id. Data rows, accounts and identifiers are then merged into that same map
 * entry, and its metadata map is sent back, or null when no profile row is found.
 */
package contact

import util.ContactUtils
import android.content.Context
import android.provider.ContactsContract
import contacts.ContactProjections
import contacts.LoaderHelper as ContactsQuery
import contacts.getAccountsForContact
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import core.BaseChannelHandler
import core.CursorHelper
import model.Contact
import model.Contact as ContactResult

class ContactGetHandler(context: Context, executorService: ExecutorService) :
    BaseChannelHandler(context, executorService) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Non-string entries are dropped, and only a missing "properties" argument falls back to
        // all properties; an empty list gives an empty set.
        val properties = call.argument<List<Any?>>("properties")?.filterIsInstance<String>()
        val propertiesSet = properties?.toSet() ?: ContactProjections.ALL_PROPERTIES

        val contentResolver = context.contentResolver
        val contactUri = ContactsContract.Profile.CONTENT_URI

        val dataMimeTypes = ContactProjections.buildMimeTypes(propertiesSet)
        val needsPhoto = ContactsQuery.needsPhoto(dataMimeTypes)

        val dataProjection = ContactProjections.buildDataProjection(propertiesSet)
        val contactProjection = ContactProjections.buildContactProjection(propertiesSet, needsPhoto)
        val contactsById = linkedMapOf<String, Contact>()


        var resultBuilder: ContactResult? = null
        // Reads the first profile row; yields its id, or null when there is no row or no cursor
        val contactKey: String? = contentResolver.query(contactUri, contactProjection, null, null, null)?.use { contactCursor ->
            if (contactCursor.moveToFirst()) {
                // A null id column becomes the empty string, so the contact is still stored and
                // returned under that key.
                val id = CursorHelper.getString(contactCursor, ContactsContract.CommonDataKinds.StructuredName._ID) ?: ""

                val contact = contactsById.getOrPut(id) { Contact(id) }

                ContactUtils.fillContact(contactCursor, propertiesSet, contact)

                if (needsPhoto) {
                    val photoUri = CursorHelper.getString(contactCursor, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
                    ContactsQuery.loadPhoto(contact, contentResolver, photoUri)
                }
                id
            } else {
                null
            }
        }

        if (contactKey != null) {
            // Data rows are merged into the map entry only when some MIME type is requested and no
            // photo is needed.
            if (dataMimeTypes.isNotEmpty() && !needsPhoto) {
                ContactsQuery.queryInParallel(
                    contentResolver = contentResolver,
                    contactId = contactKey,
                    contactIds = null,
                    rawContactIdFilter = null,
                    accountInfo = null,
                    fields = propertiesSet,
                    queryFields = dataProjection,
                    mimeTypes = dataMimeTypes,
                    target = contactsById,
                )
            }

            val contact = contactsById[contactKey]
            // If the map has no entry for the key, resultBuilder stays null and the call is
            // answered with null.
            if (contact != null) {
                contact.accounts = getAccountsForContact(contentResolver, contactKey)
                // Identifiers are loaded only when "identifiers" was among the requested
                // properties.
                if (propertiesSet.contains("identifiers")) {
                    ContactsQuery.loadIdentifiers(contentResolver, listOf(contactKey), contactsById)
                }
                resultBuilder = contact.withMetadata(propertiesSet, contentResolver)
            }
        }

        sendResult(result, resultBuilder?.toMap())
    }
}
