package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The caller suspends while the step runs on Dispatchers.IO, then gets its result.
 */
suspend fun ioStepOne() = withContext(Dispatchers.IO) {
  createEnrollmentCredentials()
}
