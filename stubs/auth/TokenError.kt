// Stand-in for the sign-in library's token error (package made up): its error code and description.
package auth

class TokenError(@JvmField val error: String?, @JvmField val errorDescription: String?)
