// Stand-in for androidx.window's consumer adapter (internal to the library): ConsumerHandler answers
// the java.util.function.Consumer proxy handed to the device's window-layout component, casting each
// accepted value to the consumer type for the layout callback; Subscription removes that listener again.
package androidx.window.core

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.reflect.KClass
import kotlin.reflect.cast

class ConsumerHandler(private val consumerType: KClass<*>, private val callback: (Any?) -> Unit) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> { callback(consumerType.cast(args!![0])); null }
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "Consumer of $callback"
        else -> throw UnsupportedOperationException(method.name)
    }
}

class Subscription(private val removeMethod: Method, private val component: Any, private val consumer: Any) {
    fun dispose() {
        removeMethod.invoke(component, consumer)
    }
}
