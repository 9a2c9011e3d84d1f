/*
 * Wraps a map for Java serialization in its own format: a zero flag byte, the entry count, then
 * each key followed by its value. After reading, `readResolve` hands back the rebuilt map rather
 * than the wrapper.
 */
package app.serial

import java.io.Externalizable
import java.io.InvalidObjectException
import java.io.ObjectInput
import java.io.ObjectOutput

class SerializedMap(private var map: Map<*, *>) : Externalizable {
    // Externalizable reads through a public no-argument constructor, then readExternal.
    constructor() : this(emptyMap<Any?, Any?>())

    private fun readResolve(): Any = map

    companion object {
        private const val serialVersionUID = 0L
    }

    override fun readExternal(input: ObjectInput) {
        // A nonzero flag byte or a negative size stops reading with `InvalidObjectException`.
        val flags = input.readByte().toInt()
        if (flags != 0)
            throw InvalidObjectException("Unsupported flags value: $flags")
        val size = input.readInt().also {
            if (it < 0)
                throw InvalidObjectException("Illegal size value: $it.")
        }
        // The size presizes the builder; a size of 2 reads four objects as two key-value pairs.
        val deserializedMap = buildMap<Any?, Any?>(size) {
            for (i in 0 until size)
                put(input.readObject(), input.readObject())
        }
        map = deserializedMap
    }

    override fun writeExternal(output: ObjectOutput) {
        output.writeByte(0)
        output.writeInt(map.size)
        for ((k, v) in map) {
            output.writeObject(k)
            output.writeObject(v)
        }
    }
}
