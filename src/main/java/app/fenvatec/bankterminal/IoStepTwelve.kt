package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ioStepTwelve(
  module: BankTerminalRuntimeModule,
  text: String,
  bytes: ByteArray,
  terminalId: Int,
) {
  withContext(Dispatchers.IO) {
    // The step's order is terminalId, bytes, text, which differs from this signature.
    module.writeToSocket(
      terminalId,
      bytes,
      text,
    )
  }
}
