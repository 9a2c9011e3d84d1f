// Stand-in for the preferences DataStore's update step under a shrunk name that no release has: it
// runs the caller's transform on the current data (completion is the continuation it starts with).
package androidx.datastore.preferences.core

import coroutines.Continuation
import functions.ContextOperation

class c_2(private val transform: ContextOperation, @Suppress("UNUSED_PARAMETER") completion: Continuation?) : ContextOperation {
    override fun invoke(data: Any?, continuation: Continuation): Any? = transform.invoke(data, continuation)
}
