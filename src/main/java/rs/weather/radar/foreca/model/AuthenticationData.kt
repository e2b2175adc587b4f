/*
 * Decoded with kotlinx.serialization. The defaults let a reply that lacks a field still decode,
 * with a null token and a lifetime of 0.
 */
package rs.weather.radar.foreca.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The radar API's answer to a login: the access token and its lifetime in seconds. The session
 * adds the time it was stored and the Authorization header value made from the token.
 */
@Serializable
class AuthenticationData(
    @JvmField val accessToken: String? = null,
    @JvmField val expiresIn: Long = 0
) {
    @Transient @JvmField var timestamp: Long = 0
    @Transient @JvmField var authHeaderValue: String? = null
}
