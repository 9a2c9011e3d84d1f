package app.contacts2

import android.database.ContentObserver
import java.util.concurrent.TimeUnit

/**
 * The watcher's observer of the contacts. Each change puts off the diff that the one before it scheduled, so a
 * burst of changes leads to one ContactEventTask kind 0 on the executor, against the hashes the last pass left.
 */
internal class StateListener(private val watcher: ContactWatcher) : ContentObserver(watcher.mainHandler) {
    override fun onChange(selfChange: Boolean) {
        // A disabled watcher ignores changes and schedules nothing.
        if (!watcher.enabled) return
        // cancel(false) drops only a diff that has not started yet. A running one finishes.
        watcher.pendingFuture?.cancel(false)
        // With no scheduler nothing is scheduled. Changes at 0, 100 and 250 ms give one diff at
        // 550 ms.
        watcher.pendingFuture = watcher.scheduler?.schedule({
            // The baseline is read on the executor, after the passes queued there before this one.
            watcher.executor.execute { ContactEventTask(watcher, 0, watcher.lastHashes.orEmpty()).run() }
        }, 300, TimeUnit.MILLISECONDS)
    }
}
