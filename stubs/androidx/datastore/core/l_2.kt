// Stand-in for DataStore under a shrunk name that no release has: e updates the stored data with a
// transform, k gives the flow of its data.
package androidx.datastore.core

import coroutines.Continuation
import functions.ContextOperation
import kotlinx.coroutines.flow.h_2

interface l_2 {
    fun e(transform: ContextOperation, continuation: Continuation): Any?

    fun k(): h_2
}
