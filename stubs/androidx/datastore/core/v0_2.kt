// Stand-in for DataStore's cached states under shrunk names that no release has: v0_2 is a state
// with its version a; x0.b is "not read yet", d_2 data read at a version, l0_2 a failed read, and
// j0_2 the final state of a closed store.
package androidx.datastore.core

sealed class v0_2(@JvmField val a: Int)

class x0 private constructor() : v0_2(-1) {
    companion object {
        @JvmField
        val b = x0()
    }
}

class d_2(@JvmField val value: Any?, version: Int) : v0_2(version)

class l0_2(@JvmField val error: Throwable, version: Int) : v0_2(version)

class j0_2(@JvmField val error: Throwable) : v0_2(Int.MAX_VALUE)
