// Stand-in for DataStore's cached states (internal to the library): a State has its version;
// UnInitialized is "not read yet", Data data read at a version, ReadException a failed read, and
// Final the final state of a closed store.
package androidx.datastore.core

sealed class State(@JvmField val version: Int)

object UnInitialized : State(-1)

class Data(@JvmField val value: Any?, version: Int) : State(version)

class ReadException(@JvmField val readException: Throwable, version: Int) : State(version)

class Final(@JvmField val finalException: Throwable) : State(Int.MAX_VALUE)
