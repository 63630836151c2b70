package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ioStepFive(
  module: BankTerminalRuntimeModule,
  text: String,
  timeoutMs: Int,
  terminalId: Int,
) = withContext(Dispatchers.IO) {
  // The step takes terminalId before text, unlike this function's parameter order.
  module.openSocket(
    terminalId,
    text,
    timeoutMs,
  )
}
