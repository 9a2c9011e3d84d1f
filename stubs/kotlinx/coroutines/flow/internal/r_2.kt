// Stand-in for kotlinx.coroutines' flow null surrogate under a shrunk name that no release has: a is
// the marker a state flow stores for "no value".
package kotlinx.coroutines.flow.internal

object r_2 {
    @JvmField
    val a: Any = object {
        override fun toString() = "NULL"
    }
}
