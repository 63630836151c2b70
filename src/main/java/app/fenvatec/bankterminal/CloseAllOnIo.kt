/*
 * Closes every socket the module holds on the IO dispatcher, suspending until
 * closeAllSocketsAction returns.
 */
package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun closeAllOnIo(module: BankTerminalRuntimeModule) {
  // Runs on Dispatchers.IO; the caller gets only Unit back.
  withContext(Dispatchers.IO) {
    module.closeAllSocketsAction()
  }
}
