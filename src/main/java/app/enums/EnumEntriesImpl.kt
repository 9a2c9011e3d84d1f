/*
 * Presents an enum's constants as a read-only list that finds an element by its ordinal instead of
 * scanning, and serializes through EnumEntriesProxy.
 */
package app.enums

import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.Serializable

class EnumEntriesImpl<E : Enum<E>>(private val entries: Array<out E>) : AbstractList<E>(),
    EnumEntries<E>, Serializable {

    /**
     * Only the proxy form is accepted, and writeReplace substitutes the proxy when serializing.
     */
    private fun readObject(@Suppress("UNUSED_PARAMETER") stream: ObjectInputStream) {
        throw InvalidObjectException("Deserialization is supported via proxy only")
    }

    private fun writeReplace(): Any {
        return EnumEntriesProxy(entries)
    }

    override val size: Int get() = entries.size

    override fun contains(element: E): Boolean {
        val ordinal = element.ordinal
        // The identity check rejects an ordinal that is out of range or points at another
        // constant: ordinal 5 with 3 entries gives false.
        return entries.getOrNull(ordinal) === element
    }

    override fun get(index: Int): E = entries.getOrElse(index) { throw IndexOutOfBoundsException("index: $index, size: ${entries.size}") }

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    override fun lastIndexOf(element: E): Int = indexOf(element)
}
