/*
 * Pairs a socket channel with atomic reading and writing flags, both starting false.
 */
package app.fenvatec.bankterminal

import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicBoolean

class TerminalSocket(
  val channel: SocketChannel,
) {
  val reading: AtomicBoolean = AtomicBoolean(false)

  val writing: AtomicBoolean = AtomicBoolean(false)
}
