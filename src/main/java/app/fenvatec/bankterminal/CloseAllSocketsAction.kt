/*
 * Moves closing every socket onto the IO dispatcher for suspending callers.
 */
package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BankTerminalRuntimeModule.closeAllSocketsAction() = withContext(Dispatchers.IO) { closeAllSockets() }
