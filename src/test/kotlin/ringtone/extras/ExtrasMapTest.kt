package ringtone.extras

import android.media.RingtoneManager
import org.junit.Assert.assertEquals
import org.junit.Test

class ExtrasMapTest {
    @Test
    fun startsFromACopyOfTheDefaultsOrTheGivenExtras() {
        val picker = ExtrasMap()
        // A new map holds the defaults, and changing it leaves ExtrasDefaults as it was. A copy's
        // removal below also leaves its source with both keys.
        assertEquals(mapOf(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT to true, RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT to true), picker.map)
        picker.map[RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT] = false
        assertEquals(true, ExtrasDefaults.defaults.map[RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT])
        val copy = ExtrasMap(picker).apply { map.remove(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT) }
        assertEquals(mapOf(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT to false), copy.map)
        assertEquals(2, picker.map.size)
    }
}
