/*
 * Reads sound details from the content provider behind a URI. queryType names a category from
 * MediaStore's IS_RINGTONE, IS_NOTIFICATION and IS_ALARM flags, and queryMetadata builds the map
 * sent back to Flutter, merging caller-supplied title and type with MediaStore columns; a missing
 * cursor or row adds nothing.
 */
package ringtone.query

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore

object RingtoneMetadata {
    fun queryType(context: Context, uri: Uri): String? {
        val projection = arrayOf(
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM,
        )
        // A null cursor from the resolver makes the function return null; otherwise use closes the
        // cursor when the block ends.
        return context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val ringtoneCol = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)
            val notificationCol = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)
            val alarmCol = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)
            // Flags are checked in a fixed order, so a file marked both ringtone and alarm reports
            // "ringtone"; a column absent from the cursor (index -1) is skipped, not read.
            when {
                ringtoneCol >= 0 && cursor.getInt(ringtoneCol) == 1 -> "ringtone"
                notificationCol >= 0 && cursor.getInt(notificationCol) == 1 -> "notification"
                alarmCol >= 0 && cursor.getInt(alarmCol) == 1 -> "alarm"
                else -> null
            }
        }
    }

    fun queryMetadata(
        context: Context,
        uri: Uri,
        title: String?,
        type: String?,
        withMetadata: Boolean,
    ): Map<String, Any?> {
        // The uri key is always present, so withMetadata false yields a one-entry map.
        val map = mutableMapOf<String, Any?>("uri" to uri.toString())
        if (withMetadata) {
            val projection = arrayOf(
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.MIME_TYPE,
            )
            val metadata = context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) null
                else mutableMapOf<String, Any?>().apply {
                    // Caller title and type are added only when the row exists, so a URI the
                    // resolver cannot query loses them too.
                    title?.let { put("title", it) }
                    type?.let { put("type", it) }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        put("hasHapticChannels", RingtoneManager.hasHapticChannels(context, uri))
                    }

                    val fields = listOf(
                        MediaStore.Audio.Media.TITLE to "mediaTitle",
                        MediaStore.Audio.Media.ARTIST to "artist",
                        MediaStore.Audio.Media.ALBUM to "album",
                        MediaStore.Audio.Media.DURATION to "duration",
                        MediaStore.Audio.Media.DISPLAY_NAME to "displayName",
                        MediaStore.Audio.Media.SIZE to "size",
                        MediaStore.Audio.Media.DATE_ADDED to "dateAdded",
                        MediaStore.Audio.Media.DATE_MODIFIED to "dateModified",
                        MediaStore.Audio.Media.MIME_TYPE to "mimeType",
                    )

                    fields.forEach { (column, key) ->
                        val idx = cursor.getColumnIndex(column)
                        // Null or absent columns are left out rather than stored as null; the four
                        // numeric keys are read as Long, all others as String.
                        if (idx >= 0 && !cursor.isNull(idx)) {
                            val longFields = listOf("duration", "size", "dateAdded", "dateModified")
                            put(key, if (key in longFields) cursor.getLong(idx)
                                     else cursor.getString(idx))
                        }
                    }

                    // With no columns read, no caller title or type and no haptics check, null
                    // comes back and the result keeps only uri.
                    if (isEmpty()) return@use null
                }
            }
            metadata?.let { map.putAll(it) }
        }
        return map
    }
}
