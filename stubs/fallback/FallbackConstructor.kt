// Stand-in for gson's last-resort constructor under a name no registry serves: it makes an instance
// of a type that has no usable constructor without running any, through gson's UnsafeAllocator.
package fallback

import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import java.lang.reflect.Type

class FallbackConstructor(private val rawType: Class<*>, private val type: Type) : ObjectConstructor<Any> {
    override fun construct(): Any = try {
        UnsafeAllocator.INSTANCE.newInstance(rawType)
    } catch (e: Exception) {
        throw RuntimeException("Unable to create an instance of $type", e)
    }
}
