// Stand-in for androidx.work (WorkManager; its engine is not rebuilt here): the step that moves
// work to the foreground, as app.contacts2.ContactEventTask kind 7 calls it.
package androidx.work.impl.utils

import androidx.work.impl.utils.futures.SettableFuture

class WorkForegroundRunnable {
    companion object {
        /** The foreground step is done: its future is set. */
        @JvmStatic
        fun complete(runnable: WorkForegroundRunnable, future: SettableFuture<*>) {
            future.set(null)
        }
    }
}
