/*
 * Reads from the socket with the given id on the IO dispatcher and returns readFromSocket's
 * result, whatever it is, unchanged.
 */
package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readOnIo(
  module: BankTerminalRuntimeModule,
  id: String,
  timeoutMs: Int,
) = withContext(Dispatchers.IO) {
  // timeoutMs comes before id here, the reverse of this signature.
  module.readFromSocket(
    timeoutMs,
    id,
  )
}
