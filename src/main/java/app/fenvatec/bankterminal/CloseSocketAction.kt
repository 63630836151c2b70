/*
 * Closes one socket by id on the IO dispatcher, suspending the caller.
 */
package app.fenvatec.bankterminal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BankTerminalRuntimeModule.closeSocketAction(id: String) = withContext(Dispatchers.IO) { closeSocket(id) }
