package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ioStepFourteen(module: BankTerminalRuntimeModule, text: String) {
  // The step's result is dropped, and callers always receive Unit.
  withContext(Dispatchers.IO) {
    module.closeSocketAction(
      text,
    )
  }
}
