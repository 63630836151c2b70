/*
 * Opens a module socket to host and port on the IO dispatcher and hands openSocket's result back
 * to the suspended caller unchanged.
 */
package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun connectOnIo(
  module: BankTerminalRuntimeModule,
  host: String,
  port: Int,
  timeoutMs: Int,
) = withContext(Dispatchers.IO) {
  // openSocket takes timeoutMs before host, unlike this function's parameter order.
  module.openSocket(
    timeoutMs,
    host,
    port,
  )
}
