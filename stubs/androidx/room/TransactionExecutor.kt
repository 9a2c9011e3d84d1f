// Stand-in for androidx.room's TransactionExecutor (internal to Room, which is not rebuilt here):
// app.contacts2.ContactEventTask kind 3 runs a task and then calls scheduleNext() so the next task runs.
package androidx.room

import java.util.ArrayDeque

class TransactionExecutor {
    val tasks = ArrayDeque<Runnable>()

    /** Runs the next queued task, if any. */
    fun scheduleNext() {
        // This runs the task inline, unlike Room, which hands it to its executor.
        tasks.poll()?.run()
    }
}
