/*
 * Closes the socket with the given id on the IO dispatcher, suspending the caller until
 * closeSocketAction returns.
 */
package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun closeOnIo(module: BankTerminalRuntimeModule, id: String) {
  // closeSocketAction's result is dropped, and callers always receive Unit.
  withContext(Dispatchers.IO) {
    module.closeSocketAction(
      id,
    )
  }
}
