// Stand-in for the auth plug-in on Flutter's side of the sign-in library (no registry serves it): it
// turns an authorization into a code exchange, and answers the pending Dart call with the tokens or
// the error. No sign-in server is reached: tokenEndpoint performs the exchange and calls back.
package plugin

import app.tagged.TaggedHolder
import auth.AuthError
import auth.AuthResult
import auth.AuthSettings
import auth.ExchangeCallback
import auth.TokenResult
import io.flutter.plugin.common.MethodChannel
import wrappers.CallbackHolder

/** What the code exchange sends to the token endpoint, and the authorization's parameters for the answer. */
class ExchangeArgs(
    val clientId: String,
    val redirectUrl: String,
    val authorizationCode: String,
    val authorizationParameters: Map<String, String>,
)

class AuthPlugin(
    result: MethodChannel.Result,
    private val tokenEndpoint: (ExchangeArgs, ExchangeCallback) -> Unit,
) : AuthResultHandler(result) {
    /** Tag 8 is the exchange callback, holding the arguments for the answer. */
    fun startExchange(args: ExchangeArgs) = tokenEndpoint(args, TaggedHolder(this, 8, args))

    fun handleExchangeResult(tokenResult: TokenResult?, args: ExchangeArgs) =
        success(tokenResult(this, tokenResult, args.authorizationParameters))

    /** A token request answers the Dart call that its holder keeps. */
    fun handleTokenResult(tokenResult: TokenResult?, holder: CallbackHolder) =
        (holder.callback as MethodChannel.Result).success(tokenResult(this, tokenResult, null))

    fun finishWithError(code: String, message: String?, details: Any?) = error(code, message, details)

    companion object {
        fun prepareExchange(plugin: AuthPlugin, result: AuthResult, settings: AuthSettings) =
            ExchangeArgs(settings.clientId, settings.redirectUrl, result.authorizationCode, result.additionalParameters)

        fun finishWithAuthError(plugin: AuthPlugin, error: AuthError) =
            plugin.finishWithError(error.error, error.errorDescription, error)
    }
}
