package ringtone.extras

import android.media.RingtoneManager

object ExtrasDefaults {
    /** The picker offers the default entry and silence unless told otherwise. */
    val defaults = BaseExtras().apply {
        // One shared instance; a change to this map reaches every later reader of defaults.
        map[RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT] = true
        map[RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT] = true
    }
}
