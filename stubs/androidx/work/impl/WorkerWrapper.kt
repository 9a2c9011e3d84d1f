// Stand-in for androidx.work (WorkManager; its engine is not rebuilt here): only what
// app.contacts2.ContactEventTask's kinds 4 and 5 name.
package androidx.work.impl

import com.google.common.util.concurrent.ListenableFuture

/** The token that starts and stops one piece of work. */
class StartStopToken

/** Runs one piece of work; [listenTo] is the step that waits on the work's future. */
class WorkerWrapper {
    var future: ListenableFuture<*>? = null

    companion object {
        @JvmStatic
        fun listenTo(wrapper: WorkerWrapper, future: ListenableFuture<*>) {
            wrapper.future = future
        }
    }
}
