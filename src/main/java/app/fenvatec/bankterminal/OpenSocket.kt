/*
 * Opens a non-blocking TCP connection to a parsed numeric address and returns a new random id for
 * it. Arguments and the local network permission are checked first. The socket then goes into the
 * shared map under the shared monitor, and the connect waits on a selector until a deadline. Any
 * failure passes the id to closeSocket before the error is rethrown through transportError.
 */
package app.fenvatec.bankterminal

import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BankTerminalRuntimeModule.openSocket(timeoutMs: Int, host: String, port: Int): String = withContext(Dispatchers.IO) {
    checkTimeout(timeoutMs)
    // Port 0 or 65536 fails here as INVALID_ARGUMENT.
    val address = parseAddress(host); if (port !in 1..65535) throw TerminalTransportException("INVALID_ARGUMENT")
    val context = appContext.reactContext ?: throw TerminalTransportException("RUNTIME_UNAVAILABLE")
    // Only when both the device and the app's target are API 37 or higher is the granted state
    // checked; an older device or target skips it.
    if (Build.VERSION.SDK_INT >= 37 && context.applicationInfo.targetSdkVersion >= 37 && context.checkSelfPermission(localNetworkPermission) != PackageManager.PERMISSION_GRANTED) throw TerminalTransportException("LOCAL_NETWORK_PERMISSION_DENIED")
    val id = UUID.randomUUID().toString(); lateinit var socket: TerminalSocket
    // Checking the foreground flag and the limit of four in the same lock as the insert stops two
    // concurrent opens from both passing with three sockets open. Putting the socket in the map
    // before connecting means the catch can close it by id.
    synchronized(BankTerminalRuntimeModule.monitor) { if (!foreground) throw TerminalTransportException("APP_BACKGROUNDED"); if (BankTerminalRuntimeModule.sockets.size >= 4) throw TerminalTransportException("SOCKET_LIMIT"); socket = TerminalSocket(SocketChannel.open().apply { configureBlocking(false) }); BankTerminalRuntimeModule.sockets[id] = socket }
    try {
        // elapsedRealtime does not change with the wall clock. With timeoutMs 5000 the deadline is
        // now plus 5000 ms.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // A non-blocking connect can finish at once and return true. Otherwise the loop calls
        // finishConnect and awaitReady until it succeeds, and use closes the selector afterwards.
        if (!socket.channel.connect(InetSocketAddress(InetAddress.getByAddress(address), port))) Selector.open().use { selector -> socket.channel.register(selector, SelectionKey.OP_CONNECT); while (!socket.channel.finishConnect()) awaitReady(socket, selector, deadline) }
        // The app may have gone to the background, or the socket may have been closed, while the
        // connect waited. Either case fails the open.
        if (!foreground || !socket.channel.isOpen) throw TerminalTransportException("APP_BACKGROUNDED"); id
    } catch (error: Exception) { closeSocket(id); throw transportError(error) }
}
