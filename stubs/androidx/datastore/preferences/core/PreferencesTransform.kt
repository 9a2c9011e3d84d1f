// Stand-in for the preferences DataStore's update step (internal to the library): it runs the
// caller's transform on the current data (completion is the continuation it starts with).
package androidx.datastore.preferences.core

import kotlin.coroutines.Continuation

class PreferencesTransform(private val transform: (Any?, Continuation<Any?>) -> Any?, @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?) : (Any?, Continuation<Any?>) -> Any? {
    override fun invoke(data: Any?, continuation: Continuation<Any?>): Any? = transform.invoke(data, continuation)
}
