/*
 * Turns a set of requested property names into the columns and mime types for two contact queries:
 * a contact-level projection array, a data-row projection list, and the mime types whose data rows
 * are wanted. Each builder checks every name on its own, so properties combine freely and unknown
 * names are ignored. ALL_PROPERTIES is a ready-made request of fifteen names.
 */
package contacts


/**
 * Cursor projections and mime types for the requested contact properties.
 */
object ContactProjections {
    /**
     * _id and display_name are always present, and each flag adds one column in a fixed order. For
     * example, {"favorite"} with photosOnly false gives [_id, display_name, starred].
     * "identifiers" is not in ALL_PROPERTIES, so a request of ALL_PROPERTIES leaves out lookup.
     */
    fun buildContactProjection(properties: Set<String>, photosOnly: Boolean): Array<String> {
        return buildList {
            add("_id")
            add("display_name")
            if ("favorite" in properties) add("starred")
            if ("ringtone" in properties) add("custom_ringtone")
            if ("sendToVoicemail" in properties) add("send_to_voicemail")
            if ("timestamp" in properties) add("contact_last_updated_timestamp")
            if ("identifiers" in properties) add("lookup")
            if (photosOnly) add("photo_thumb_uri")
        }.toTypedArray()
    }

    /**
     * The first four columns are present for any request, so the contact id, mime type and row ids
     * can always be read. Per-property columns follow in the order of these checks; for
     * {"name","phone"} the list holds 4 + 9 + 5 = 18 entries.
     */
    fun buildDataProjection(properties: Set<String>): List<String> {
        return buildList {
            add("contact_id")
            add("mimetype")
            add("_id")
            add("raw_contact_id")

            if ("photoThumbnail" in properties) add("data15")
            if ("name" in properties) {
                add("data4"); add("data2"); add("data5"); add("data3"); add("data6"); add("data7")
                add("data9"); add("data8"); add("data1")
            }
            if ("phone" in properties) { add("data1"); add("data4"); add("data2"); add("data3"); add("is_primary") }
            if ("email" in properties) { add("data1"); add("data2"); add("data3"); add("is_primary") }
            if ("address" in properties) {
                add("data1"); add("data4"); add("data5"); add("data6"); add("data7")
                add("data8"); add("data9"); add("data10"); add("data2"); add("data3")
            }
            if ("organization" in properties) {
                add("data1"); add("data4"); add("data5"); add("data6"); add("data7")
                add("data8"); add("data9")
            }
            if ("website" in properties) { add("data1"); add("data2"); add("data3") }
            if ("socialMedia" in properties) { add("data1"); add("data5"); add("data6") }
            if ("event" in properties) { add("data1"); add("data2"); add("data3") }
            if ("relation" in properties) { add("data1"); add("data2"); add("data3") }
            if ("note" in properties) add("data1")
        }
    }

    /**
     * Only eleven properties map to mime types. favorite, ringtone, sendToVoicemail and timestamp
     * add nothing here because they are read through buildContactProjection, and "name" adds two
     * types.
     */
    fun buildMimeTypes(properties: Set<String>): Set<String> {
        return buildSet {
            if ("photoThumbnail" in properties) add("vnd.android.cursor.item/photo")
            if ("name" in properties) {
                add("vnd.android.cursor.item/name")
                add("vnd.android.cursor.item/nickname")
            }
            if ("phone" in properties) add("vnd.android.cursor.item/phone_v2")
            if ("email" in properties) add("vnd.android.cursor.item/email_v2")
            if ("address" in properties) add("vnd.android.cursor.item/postal-address_v2")
            if ("organization" in properties) add("vnd.android.cursor.item/organization")
            if ("website" in properties) add("vnd.android.cursor.item/website")
            if ("socialMedia" in properties) add("vnd.android.cursor.item/im")
            if ("event" in properties) add("vnd.android.cursor.item/contact_event")
            if ("relation" in properties) add("vnd.android.cursor.item/relation")
            if ("note" in properties) add("vnd.android.cursor.item/note")
        }
    }

    /**
     * Sorts the list with a comparator built from the mapper; the elements are not transformed.
     */
    fun <T> List<T>.sortedByMapper(mapper: (Any) -> Any): List<T> {
        return sortedWith(BatchMapper(mapper))
    }

    val ALL_PROPERTIES: Set<String> = setOf(
        "name", "phone", "email", "address", "organization",
        "website", "socialMedia", "event", "relation", "note",
        "favorite", "ringtone", "sendToVoicemail",
        "timestamp", "photoThumbnail"
    )
}
