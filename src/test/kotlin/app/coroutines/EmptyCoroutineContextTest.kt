package app.coroutines

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Two element types with distinct keys; Interceptor takes the ContinuationInterceptor key.
 */
class Named(val name: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<Named>
}

class Other : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<Other>
}

class Interceptor : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation
}

class EmptyCoroutineContextTest {
    @Test
    fun emptyContextKeepsItsSerialVersionAndIdentity() {
        // The serial version is fixed at 0, so streams already written still read.
        assertEquals(0L, ObjectStreamClass.lookup(EmptyCoroutineContext::class.java).serialVersionUID)
        val bytes = ByteArrayOutputStream().also { b -> ObjectOutputStream(b).use { it.writeObject(EmptyCoroutineContext) } }
        // Reading comes back as the same instance, so identity checks hold after deserializing.
        assertSame(EmptyCoroutineContext, ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).readObject())
        val a = Named("a")
        // Adding to the empty context gives the element itself, not a wrapper.
        assertSame(a, EmptyCoroutineContext + a)
        assertNull(EmptyCoroutineContext[Named])
    }

    @Test
    fun elementCollectorStoresEachElementInTurn() {
        val a = Named("a")
        val b = Other()
        val elements = arrayOfNulls<CoroutineContext>(2)
        // Shared counter that the collector advances once per stored element.
        val index = Ref.IntRef()
        (a + b).fold(Unit, ElementCollector(elements, index))
        assertArrayEquals(arrayOf(a, b), elements)
        assertEquals(2, index.element)
        EmptyCoroutineContext.fold(Unit, ElementCollector(elements, index))
        // Folding the empty context visits nothing, so the counter stays at 2.
        assertEquals(2, index.element)
    }

    @Test
    fun combinedContextsKeepOneElementPerKeyAndTheInterceptorOutermost() {
        val (a, b, i) = Triple(Named("a"), Other(), Interceptor())
        val a2 = Named("a2")
        // An element with the same key replaces the old one.
        assertSame(a2, CombinedContext(a, EmptyCoroutineContext) + a2)
        // The interceptor stays last even when it was added first.
        assertEquals("[$a, $i]", (CombinedContext(i, EmptyCoroutineContext) + a).toString())
        val context = CombinedContext(a, EmptyCoroutineContext) + i + b
        assertEquals("[$a, $b, $i]", context.toString())
        assertSame(i, context[ContinuationInterceptor])
        // Adding a2 drops a and places a2 after b, still before the interceptor.
        assertEquals("[$b, $a2, $i]", (context + a2).toString())
    }
}
