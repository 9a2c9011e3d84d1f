// Stand-in for the sign-in library's token response (package made up): the tokens a token request
// got back.
package auth

class TokenResult(
    @JvmField val accessToken: String?,
    @JvmField val accessTokenExpirationTime: Long?,
    @JvmField val refreshToken: String?,
    @JvmField val idToken: String?,
    @JvmField val tokenType: String?,
)
