/*
 * Reads at most one 64 KiB chunk from a registered socket before the timeout. The reading flag
 * lets one read run per socket at a time. A write can run alongside it because writes use their
 * own flag.
 */
package app.fenvatec.bankterminal

import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BankTerminalRuntimeModule.readFromSocket(timeoutMs: Int, id: String): ByteArray? = withContext(Dispatchers.IO) {
    checkTimeout(timeoutMs); val socket = getSocket(id)
    // A second concurrent read on the same id fails at once as OPERATION_BUSY and leaves the first
    // read's flag alone.
    if (!socket.reading.compareAndSet(false, true)) throw TerminalTransportException("OPERATION_BUSY")
    try {
        val buffer = ByteBuffer.allocate(65_536); val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // The loop waits through awaitReady only while read returns 0 bytes, so any data that is
        // already there comes back without waiting.
        Selector.open().use { selector -> socket.channel.register(selector, SelectionKey.OP_READ); var count = socket.channel.read(buffer); while (count == 0) { awaitReady(socket, selector, deadline); count = socket.channel.read(buffer) }
            // -1 means the peer closed its end, so the socket is closed and null is returned.
            // Reading 10 bytes returns a 10-byte copy.
            if (count == -1) { closeSocket(id); null } else buffer.array().copyOf(count)
        }
    } catch (error: Exception) { closeSocket(id); throw transportError(error) } finally { socket.reading.set(false) }
}
