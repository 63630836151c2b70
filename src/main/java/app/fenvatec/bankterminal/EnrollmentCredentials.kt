/*
 * Makes a fresh installation id and a random hex enrollment secret.
 */
package app.fenvatec.bankterminal

import java.security.SecureRandom
import java.util.UUID

internal suspend fun createEnrollmentCredentials(): Map<String, String> {
    // The mask turns a signed byte such as -1 into 255, so it prints as "ff" and 32 bytes give 64
    // hex characters.
    val secret = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return mapOf("installationId" to UUID.randomUUID().toString(), "enrollmentSecret" to secret)
}
