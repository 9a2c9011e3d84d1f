package app.enums

import java.io.Serializable

class EnumEntriesProxy<E : Enum<E>>(entries: Array<out E>) : Serializable {
    // The field name is part of the serialized form.
    @Suppress("UNCHECKED_CAST")
    private val c = entries.javaClass.componentType!! as Class<E>

    /**
     * Rebuilds the list from the enum class's current constants rather than from serialized
     * elements.
     */
    private fun readResolve(): Any {
        val constants = c.enumConstants
        return EnumEntriesImpl(constants)
    }

    companion object {
        private const val serialVersionUID: Long = 0L
    }
}
