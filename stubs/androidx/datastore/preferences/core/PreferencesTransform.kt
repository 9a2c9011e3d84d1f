// Stand-in for the preferences DataStore's update step (internal to the library): it runs the
// caller's transform on the current data (completion is the continuation it starts with).
package androidx.datastore.preferences.core

import functions.ContextOperation
import kotlin.coroutines.Continuation

class PreferencesTransform(private val transform: ContextOperation, @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?) : ContextOperation {
    override fun invoke(data: Any?, continuation: Continuation<Any?>): Any? = transform.invoke(data, continuation)
}
