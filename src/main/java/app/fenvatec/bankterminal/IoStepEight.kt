package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ioStepEight(
  module: BankTerminalRuntimeModule,
  text: String,
  terminalId: Int,
) = withContext(Dispatchers.IO) {
  // terminalId comes before text here, the reverse of this signature.
  module.readFromSocket(
    terminalId,
    text,
  )
}
