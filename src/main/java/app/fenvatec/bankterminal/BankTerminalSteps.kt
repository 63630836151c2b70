package app.fenvatec.bankterminal

/*
 * The steps that the IoStep functions call, each handing its arguments on to the function whose types
 * match.
 */

internal suspend fun bankTerminalStep111() = createEnrollmentCredentials()

internal suspend fun bankTerminalStep313(module: BankTerminalRuntimeModule, timeoutMs: Int, host: String, port: Int) =
  module.openSocket(timeoutMs, host, port)

internal suspend fun bankTerminalStep314(module: BankTerminalRuntimeModule, timeoutMs: Int, id: String) =
  module.readFromSocket(timeoutMs, id)

internal suspend fun bankTerminalStep315(module: BankTerminalRuntimeModule, timeoutMs: Int, bytes: ByteArray, id: String) =
  module.writeToSocket(timeoutMs, bytes, id)

internal suspend fun bankTerminalStep316(module: BankTerminalRuntimeModule, id: String) = module.closeSocketAction(id)

internal suspend fun bankTerminalStep317(module: BankTerminalRuntimeModule) = module.closeAllSocketsAction()
