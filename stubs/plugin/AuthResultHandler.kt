// Stand-in for the sign-in plug-in's result side (package made up): it answers the pending Dart call
// through the channel's Result, and turns a token result into the map that Dart reads.
package plugin

import auth.TokenResult
import io.flutter.plugin.common.MethodChannel

open class AuthResultHandler(private val result: MethodChannel.Result) {
    fun success(value: Any?) = result.success(value)

    fun error(code: String, message: String?, details: Any?) = result.error(code, message, details)

    companion object {
        @JvmStatic
        fun tokenResult(
            @Suppress("UNUSED_PARAMETER") handler: AuthResultHandler,
            result: TokenResult?,
            authorizationParameters: Map<String, String>?,
        ): Map<String, Any?> = mapOf(
            "accessToken" to result?.accessToken,
            "accessTokenExpirationTime" to result?.accessTokenExpirationTime,
            "refreshToken" to result?.refreshToken,
            "idToken" to result?.idToken,
            "tokenType" to result?.tokenType,
            "authorizationAdditionalParameters" to authorizationParameters,
        )
    }
}
