package app.tagged

import android.graphics.Typeface
import fonts.FontCallback

/** Delivers a loaded typeface to its callback on the thread it is posted to (kind 0, the only one used). */
class CallbackRunnable(private val callback: FontCallback, val kind: Int, private val typeface: Typeface?) : Runnable {
    /**
     * The typeface is handed over as it is, null included.
     */
    override fun run() {
        callback.onFontRetrieved(typeface)
    }
}
