// Stand-in for the sign-in library's token callback (package made up): told the token result, or the
// error when there is none.
package auth

interface TokenCallback {
    fun onTokenResult(result: TokenResult?, error: TokenError?)
}
