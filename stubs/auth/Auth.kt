// Stand-ins for the sign-in library (OAuth code flow) that the auth plug-in drives, under names no
// registry serves: the authorization's result and error, the settings it was asked with, and the
// callbacks that the library calls when the authorization and the code exchange end.
package auth

class AuthResult(val authorizationCode: String, val additionalParameters: Map<String, String> = emptyMap())

class AuthError(val error: String, val errorDescription: String?)

class AuthSettings(val clientId: String, val redirectUrl: String)

interface AuthorizationCallback {
    fun onAuthorized(authorizationResult: AuthResult?, authorizationError: AuthError?)
}

interface ExchangeCallback {
    fun onExchanged(exchangeResult: TokenResult?, exchangeError: AuthError?)
}
