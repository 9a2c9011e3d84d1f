package app.tagged

import auth.AuthError
import auth.AuthResult
import auth.AuthSettings
import auth.TokenResult
import com.google.gson.InstanceCreator
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Type
import java.util.ArrayDeque
import java.util.EnumSet
import java.util.Queue
import java.util.SortedMap
import java.util.SortedSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ConcurrentNavigableMap
import java.util.concurrent.ConcurrentSkipListMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import plugin.AuthPlugin
import plugin.ExchangeArgs
import wrappers.CallbackHolder

class TaggedHolderTest {
    class Hidden private constructor() { val made = true }
    class NoDefault(val x: Int) { val y = x + 1 }
    enum class Color { RED }

    /** Gson asks its constructor constructor for a type and makes an instance with what it gets. */
    private fun make(type: Type): Any? = TaggedHolder(HashMap<Any?, Any?>()).createConstructor(TypeToken.get(type)).construct()

    @Test
    fun constructorChosenForType() {
        // The private no-argument constructor is still used.
        assertTrue((make(Hidden::class.java) as Hidden).made)
        val colors = make(object : TypeToken<EnumSet<Color>>() {}.type) as EnumSet<*>
        assertTrue(colors.isEmpty())
        // Interfaces get a default implementation: SortedSet a TreeSet, Set a LinkedHashSet, Queue
        // an ArrayDeque, and so on.
        assertEquals(TreeSet::class.java, make(SortedSet::class.java)!!.javaClass)
        assertEquals(LinkedHashSet::class.java, make(Set::class.java)!!.javaClass)
        assertEquals(ArrayDeque::class.java, make(Queue::class.java)!!.javaClass)
        assertEquals(ArrayList::class.java, make(List::class.java)!!.javaClass)
        assertEquals(ConcurrentSkipListMap::class.java, make(ConcurrentNavigableMap::class.java)!!.javaClass)
        assertEquals(ConcurrentHashMap::class.java, make(ConcurrentMap::class.java)!!.javaClass)
        assertEquals(TreeMap::class.java, make(SortedMap::class.java)!!.javaClass)
        // A map with non-String keys gets a LinkedHashMap. String keys or a raw Map get Gson's
        // LinkedTreeMap.
        assertEquals(LinkedHashMap::class.java, make(object : TypeToken<Map<Int, String>>() {}.type)!!.javaClass)
        assertEquals(LinkedTreeMap::class.java, make(object : TypeToken<Map<String, Int>>() {}.type)!!.javaClass)
        assertEquals(LinkedTreeMap::class.java, make(Map::class.java)!!.javaClass)
        // No usable constructor: an instance whose constructor never ran.
        assertEquals(0, (make(NoDefault::class.java) as NoDefault).y)
    }

    @Test
    fun createConstructorUsesTheCreatorRegisteredForTheTypeOrItsRawType() {
        val listOfInts = object : TypeToken<List<Int>>() {}.type
        // The creator is found whether it is registered for the full type or only for raw List,
        // and in both cases it is handed the full type.
        for (registered in listOf(listOfInts, List::class.java)) {
            val asked = mutableListOf<Type>()
            val holder = TaggedHolder(hashMapOf<Any?, Any?>(registered to InstanceCreator { type -> asked += type; listOf(7) }))
            assertEquals(listOf(7), holder.createConstructor(TypeToken.get(listOfInts)).construct())
            assertEquals(listOf(listOfInts), asked)
        }
    }

    private class Answers : MethodChannel.Result {
        val got = mutableListOf<Any?>()
        override fun success(result: Any?) { got += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { got += "$errorCode: $errorMessage" }
        override fun notImplemented() { got += "not implemented" }
    }

    @Test
    fun authorizationAndExchangeCallbacks() {
        val answers = Answers()
        val sent = mutableListOf<ExchangeArgs>()
        var token: TokenResult? = TokenResult("at", 60L, "rt", "id", "Bearer")
        val plugin = AuthPlugin(answers) { args, callback ->
            sent += args
            callback.onExchanged(token, if (token == null) AuthError("invalid_grant", "expired") else null)
        }
        // Tag 7 with settings authorizes and then exchanges the code.
        val authorize = TaggedHolder(plugin, 7, AuthSettings("client", "app:/cb"))
        authorize.onAuthorized(AuthResult("code1", mapOf("state" to "s")), null)
        // The exchange carries the client id from the settings and the authorization code.
        assertEquals("client code1", sent[0].clientId + " " + sent[0].authorizationCode)
        // The authorization's additional parameters are added to the token map.
        assertEquals(mapOf("accessToken" to "at", "accessTokenExpirationTime" to 60L, "refreshToken" to "rt", "idToken" to "id",
            "tokenType" to "Bearer", "authorizationAdditionalParameters" to mapOf("state" to "s")), answers.got[0])
        token = null
        // With a result present, the error is ignored and the exchange goes ahead; the exchange's
        // own failure is what gets answered.
        authorize.onAuthorized(AuthResult("code2"), AuthError("ignored", null))
        assertEquals("invalid_grant: expired", answers.got[1])
        // With no result, the authorization error is answered.
        authorize.onAuthorized(null, AuthError("access_denied", "no"))
        assertEquals("authorize_and_exchange_code_failed: Failed to authorize: [error: access_denied, description: no]", answers.got[2])

        // Any tag but 8 answers a token request through the holder's own callback.
        val request = Answers()
        val refresh = TaggedHolder(plugin, 9, CallbackHolder(null, request))
        // A successful exchange answers the holder's own request.
        refresh.onExchanged(TokenResult("at2", null, null, null, null), null)
        assertEquals("at2", (request.got.single() as Map<*, *>)["accessToken"])
        // A failure answers the plugin's result, not the request.
        refresh.onExchanged(null, AuthError("server_error", null))
        assertEquals("server_error: null", answers.got[3])
        assertEquals(1, request.got.size)
    }
}
