// Stand-in for androidx.work (WorkManager; its engine is not rebuilt here): the worker that waits
// for its constraints, as app.contacts2.ContactEventTask kind 10 calls it.
package androidx.work.impl.workers

import com.google.common.util.concurrent.ListenableFuture

class ConstraintTrackingWorker {
    var innerFuture: ListenableFuture<*>? = null

    companion object {
        /** The delegate's future [future] becomes the worker's own. */
        @JvmStatic
        fun takeDelegateFuture(worker: ConstraintTrackingWorker, future: ListenableFuture<*>) {
            worker.innerFuture = future
        }
    }
}
