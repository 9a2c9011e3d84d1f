// Stand-in for androidx.datastore's DataStore as the JVM sees it (the library is not rebuilt here):
// updateData updates the stored data with a transform in the caller's continuation, data gives the
// flow of its data.
package androidx.datastore.core

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow

interface DataStore {
    fun updateData(transform: (Any?, Continuation<Any?>) -> Any?, continuation: Continuation<Any?>): Any?

    fun data(): Flow
}
