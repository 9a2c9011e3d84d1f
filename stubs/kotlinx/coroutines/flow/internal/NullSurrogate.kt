// Stand-in for kotlinx.coroutines' flow null surrogate (internal to the library): NULL is the marker
// a state flow stores for "no value".
package kotlinx.coroutines.flow.internal

val NULL: Any = object {
    override fun toString() = "NULL"
}
