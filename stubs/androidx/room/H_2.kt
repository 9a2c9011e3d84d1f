// Stand-in for androidx.room (its name for the transaction executor, H_2; Room is not rebuilt here):
// app.contacts2.ContactEventTask kind 3 runs a task and then calls a() so the next task runs.
package androidx.room

import java.util.ArrayDeque

class H_2 {
    val tasks = ArrayDeque<Runnable>()

    /** Runs the next queued task, if any. */
    fun a() {
        tasks.poll()?.run()
    }
}
