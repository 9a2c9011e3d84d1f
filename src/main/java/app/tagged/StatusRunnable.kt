package app.tagged

import fonts.FontCallback

/** Delivers a failed font load's status to its callback on the thread it is posted to. */
class StatusRunnable(private val callback: FontCallback, private val status: Int) : Runnable {
    /**
     * The status is passed on unchanged. The thread is chosen by whoever posts this.
     */
    override fun run() {
        callback.onFontRetrievalFailed(status)
    }
}
