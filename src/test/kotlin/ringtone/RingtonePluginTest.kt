package ringtone

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import host.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class RingtonePluginTest {
    private lateinit var dart: DartSide
    private lateinit var bell: String
    private lateinit var chirp: String

    /**
     * Inserts one audio row into the named media volume and answers its content URI. The column
     * named by flag is set to 1, which marks the sound's type for getAll's filter.
     */
    private fun addAudio(volume: String, title: String, flag: String): String =
        dart.activity.contentResolver.insert(
            Uri.parse("content://media/$volume/audio/media"),
            ContentValues().apply { put("title", title); put("duration", 1500); put("mime_type", "audio/ogg"); put(flag, 1) },
        ).toString()

    @Before
    fun setUp() {
        dart = DartSide()
        // Bell is an internal ringtone and Chirp an external notification, so each type filter
        // below finds exactly one of them.
        bell = addAudio("internal", "Bell", "is_ringtone")
        chirp = addAudio("external", "Chirp", "is_notification")
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null) = dart.call("ringtone", method, arguments)

    @Test
    fun getAllFiltersByTypeAndAddsMetadataOnlyWhenAsked() {
        val ringtones = call("getAll", mapOf("type" to "Ringtone", "withMetadata" to true)).value as List<*>
        // Only Bell carries is_ringtone, so the notification Chirp is filtered out.
        assertEquals(1, ringtones.size)
        val bellMap = ringtones[0] as Map<*, *>
        assertEquals(bell, bellMap["uri"])
        assertEquals("Bell", bellMap["title"])
        assertEquals("ringtone", bellMap["type"])
        // The duration is stored as the Int 1500 but comes back as a Long.
        assertEquals(1500L, bellMap["duration"])
        // With no arguments, getAll lists every type, in the order the rows were added, with only
        // each entry's uri.
        assertEquals(listOf(mapOf("uri" to bell), mapOf("uri" to chirp)), call("getAll").value)
    }

    @Test
    fun getReadsOneRingtoneWithMetadataByDefault() {
        // No withMetadata argument means metadata is included.
        val withMetadata = call("get", mapOf("ringtoneUri" to chirp)).value as Map<*, *>
        assertEquals("notification", withMetadata["type"])
        assertEquals("audio/ogg", withMetadata["mimeType"])
        assertEquals(mapOf("uri" to chirp), call("get", mapOf("ringtoneUri" to chirp, "withMetadata" to false)).value)
    }

    @Test
    fun aMissingArgumentAnswersAnErrorAndTheChannelGoesOn() {
        // get without ringtoneUri, and setDefaultUri without type, answer the error code "error"
        // rather than throwing.
        assertEquals("error", call("get").errorCode)
        assertEquals("error", call("setDefaultUri", mapOf("ringtoneUri" to bell)).errorCode)
        assertTrue(call("unknown").notImplemented)
        // The same channel still answers after the errors and the unknown method above.
        assertEquals(mapOf("uri" to bell), call("get", mapOf("ringtoneUri" to bell, "withMetadata" to false)).value)
    }

    @Test
    fun getDefaultUriAnswersTheAliasOfEachType() {
        val aliases = mapOf("ringtone" to "ringtone", "notification" to "notification_sound", "alarm" to "alarm_alert")
        // Each plugin type maps to its settings alias, for example alarm to alarm_alert.
        for ((type, alias) in aliases) assertEquals("content://settings/system/$alias", call("getDefaultUri", mapOf("type" to type)).value)
    }

    @Test
    fun setDefaultUriWritesTheTypesDefault() {
        call("setDefaultUri", mapOf("type" to "alarm", "ringtoneUri" to chirp))
        assertEquals(Uri.parse(chirp), RingtoneManager.getActualDefaultRingtoneUri(dart.activity, RingtoneManager.TYPE_ALARM))
    }

    @Test
    fun aSecondPlayStopsTheFirstAndStopIsSafeWhenNothingPlays() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // stop with no player playing answers without an error.
        assertNull(call("stop").errorCode)
        call("play", mapOf("ringtoneUri" to bell))
        call("play", mapOf("ringtoneUri" to chirp))
        assertEquals(2, players.size)
        // END is the state a player reaches once it is released, so the second play released the
        // first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertNotEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
        call("stop")
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
    }

    @Test
    fun pickAnswersThePickedUriOrNullWhenCancelled() {
        // send does not wait for the answer: pick answers only after the picker's result arrives.
        val picked = dart.send("ringtone", "pick", mapOf("type" to "alarm"))
        dart.runUntil { shadowOf(dart.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.action)
        // 0 is not a type constant here, so a missing extra fails this check.
        assertEquals(RingtoneManager.TYPE_ALARM, started.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0))
        val data = Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(bell))
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        dart.runUntil { picked.answer != null }
        assertEquals(bell, picked.answer!!.value)

        val cancelled = dart.send("ringtone", "pick", mapOf("type" to "ringtone"))
        dart.runUntil { shadowOf(dart.activity).peekNextStartedActivityForResult() != null }
        shadowOf(dart.activity).receiveResult(shadowOf(dart.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        dart.runUntil { cancelled.answer != null }
        // A cancelled pick is a success whose value is null, not an error.
        assertEquals(DartSide.Answer(null), cancelled.answer)
    }
}
