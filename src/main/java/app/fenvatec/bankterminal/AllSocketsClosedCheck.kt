/*
 * Checks, while holding the shared monitor, whether every registered socket's channel is closed.
 */
package app.fenvatec.bankterminal

class AllSocketsClosedCheck : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    synchronized(BankTerminalRuntimeModule.monitor) {
      // With no sockets registered, this yields true.
      return BankTerminalRuntimeModule.sockets.values.all { !it.channel.isOpen }
    }
  }
}
