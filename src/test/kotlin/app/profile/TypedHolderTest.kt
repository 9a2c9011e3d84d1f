package app.profile

import androidx.datastore.core.Data
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.UnInitialized
import auth.TokenError
import auth.TokenResult
import com.google.gson.JsonIOException
import com.google.gson.internal.ObjectConstructor
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodChannel
import java.util.EnumSet
import kotlinx.coroutines.flow.StateFlowImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import plugin.AuthResultHandler

class TypedHolderTest {
    class Boom { init { throw IllegalStateException("boom") } }
    abstract class Abstract
    class Hidden private constructor()

    /**
     * 5 items in chunks of 2 make 2 full chunks; the fifth item is not counted.
     */
    @Test fun countChunksCountsOnlyFullChunks() {
        // A perChunk of 0 counts each item past the first, and the trailing one.
        assertEquals(listOf(2, 4), listOf(5 to 2, 3 to 0).map { TypedHolder.countChunks(it.first, it.second) })
    }

    // Gson asks an ObjectConstructor for a new object through construct().
    private fun construct(kind: Int, proxy: Any?) = (TypedHolder(kind, proxy) as ObjectConstructor<*>).construct()

    @Test fun kind16CallsTheNoArgumentConstructor() {
        assertEquals(ArrayList<Any>(), construct(16, ArrayList::class.java.getDeclaredConstructor()))
        // A throwing constructor is wrapped in a RuntimeException whose cause is the thrown
        // exception itself.
        val failed = assertThrows(RuntimeException::class.java) { construct(16, Boom::class.java.getDeclaredConstructor()) }
        assertTrue(failed.message!!.endsWith("with no args"))
        assertEquals("boom", failed.cause!!.message)
        val abstract = assertThrows(RuntimeException::class.java) { construct(16, Abstract::class.java.getDeclaredConstructor()) }
        // An abstract class fails with an InstantiationException as the cause.
        assertTrue(abstract.cause is InstantiationException)
        // A private constructor that was not opened fails with an AssertionError instead.
        assertThrows(AssertionError::class.java) { construct(16, Hidden::class.java.getDeclaredConstructor()) }
    }

    @Test fun kind17MakesAnEmptyEnumSetOfTheTypeArgument() {
        @Suppress("UNCHECKED_CAST")
        val set = construct(17, object : TypeToken<EnumSet<Thread.State>>() {}.type) as EnumSet<Thread.State>
        // The set is empty, so its complement holds every Thread.State.
        assertTrue(set.isEmpty())
        assertEquals(Thread.State.values().toSet(), EnumSet.complementOf(set))
        // A raw EnumSet or a wildcard argument names no enum type, so it throws JsonIOException.
        assertThrows(JsonIOException::class.java) { construct(17, EnumSet::class.java) }
        assertThrows(JsonIOException::class.java) { construct(17, object : TypeToken<EnumSet<*>>() {}.type) }
    }

    @Test fun tokenResultAnswersTheDartCall() {
        val answers = mutableListOf<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(listOf(errorCode, errorMessage, errorDetails)) }
            override fun notImplemented() {}
        }
        val holder = TypedHolder(0, AuthResultHandler(result))
        // A token answers success with a map keyed "accessToken".
        holder.onTokenResult(TokenResult("access", 60L, "refresh", "id", "Bearer"), null)
        assertEquals("access", (answers[0] as Map<*, *>)["accessToken"])
        val error = TokenError("invalid_grant", "expired")
        // An error answers "token_failed", with the code and description in the message and the
        // error itself as details.
        holder.onTokenResult(null, error)
        assertEquals(listOf("token_failed", "Failed to get token: [error: invalid_grant, description: expired]", error), answers[1])
    }

    @Test fun stateUpdatesFollowTheCachedState() {
        val cache = TypedHolder(9)
        assertSame(UnInitialized, cache.currentState())
        val read = Data("a", 1)
        cache.updateState(read)
        // Data with the same version as the cached one is ignored.
        cache.updateState(Data("same version", 1))
        assertSame(read, cache.currentState())
        val newer = Data("b", 2)
        cache.updateState(newer)
        assertSame(newer, cache.currentState())
        val closed = Final(IllegalStateException())
        // Final is terminal: later Data does not replace it.
        cache.updateState(closed)
        cache.updateState(Data("c", 3))
        assertSame(closed, cache.currentState())

        val failed = TypedHolder(9)
        // A read failure is not terminal; the next Data replaces it.
        failed.updateState(ReadException(RuntimeException(), 0))
        failed.updateState(read)
        assertSame(read, failed.currentState())
        // Wrapping a state flow reads its value, here null.
        assertNull(TypedHolder(0, StateFlowImpl(null)).currentState())
    }
}
