/*
 * Writes the whole byte array to a registered socket before the deadline. Any error closes the
 * socket.
 */
package app.fenvatec.bankterminal

import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BankTerminalRuntimeModule.writeToSocket(timeoutMs: Int, bytes: ByteArray, id: String) = withContext(Dispatchers.IO) {
    // Length must be 1 to 65536; an empty array or 65537 bytes fails.
    checkTimeout(timeoutMs); if (bytes.isEmpty() || bytes.size > 65_536) throw TerminalTransportException("INVALID_ARGUMENT")
    // One write per socket at a time; the flag is cleared in finally.
    val socket = getSocket(id); if (!socket.writing.compareAndSet(false, true)) throw TerminalTransportException("OPERATION_BUSY")
    try {
        val buffer = ByteBuffer.wrap(bytes); val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // Partial writes loop: if 40000 of 65536 bytes go out, 25536 remain and the loop writes
        // again. The foreground and deadline are rechecked on each pass, and awaitReady is called
        // only when no bytes were accepted.
        Selector.open().use { selector -> socket.channel.register(selector, SelectionKey.OP_WRITE); while (buffer.hasRemaining()) { if (!foreground) throw TerminalTransportException("APP_BACKGROUNDED"); if (SystemClock.elapsedRealtime() >= deadline) throw TerminalTransportException("TRANSPORT_TIMEOUT"); if (socket.channel.write(buffer) == 0) awaitReady(socket, selector, deadline) } }
    } catch (error: Exception) { closeSocket(id); throw transportError(error) } finally { socket.writing.set(false) }
}
