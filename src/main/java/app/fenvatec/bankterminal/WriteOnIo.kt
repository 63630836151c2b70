/*
 * Writes bytes to the socket with the given id on the IO dispatcher, suspending until
 * writeToSocket returns, and drops any result it gives.
 */
package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun writeOnIo(
  module: BankTerminalRuntimeModule,
  id: String,
  bytes: ByteArray,
  timeoutMs: Int,
) {
  withContext(Dispatchers.IO) {
    // writeToSocket's order is timeoutMs, bytes, id, which differs from this signature.
    module.writeToSocket(
      timeoutMs,
      bytes,
      id,
    )
  }
}
