/*
 * Lets a coroutine on any dispatcher obtain enrollment credentials without running that work on
 * its own thread.
 */
package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The caller suspends while createEnrollmentCredentials runs on Dispatchers.IO, then gets its result.
 */
suspend fun createEnrollmentCredentialsOnIo() = withContext(Dispatchers.IO) {
  createEnrollmentCredentials()
}
