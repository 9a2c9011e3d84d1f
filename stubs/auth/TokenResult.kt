// Stand-in for the sign-in library's token response (no registry serves it): the tokens that a code
// exchange or a token request gives.
package auth

class TokenResult(val accessToken: String?, val idToken: String?, val refreshToken: String?)
