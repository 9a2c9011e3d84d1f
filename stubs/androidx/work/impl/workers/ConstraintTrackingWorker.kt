// Stand-in for androidx.work (WorkManager; its engine is not rebuilt here): the worker that waits
// for its constraints, as app.contacts2.ContactEventTask kind 10 calls it.
package androidx.work.impl.workers

import a1.a_2

class ConstraintTrackingWorker {
    var innerFuture: a_2? = null

    companion object {
        /** The delegate's future [future] becomes the worker's own. */
        @JvmStatic
        fun c(worker: ConstraintTrackingWorker, future: a_2) {
            worker.innerFuture = future
        }
    }
}
