/*
 * Exposes an Expo native module named BankTerminalRuntime that lets JavaScript create random
 * credential bytes, request the local network permission and run raw TCP sockets to private IPv4
 * hosts. Open sockets live in a companion map keyed by random UUID strings and guarded by a shared
 * monitor, so every module instance sees the same table. The foreground flag is set by activity
 * lifecycle callbacks and checked by getSocket and awaitReady. Entering the background or
 * destroying the module clears the flag and closes every socket. Waits go through awaitReady in
 * slices of at most 250 ms against an elapsed-realtime deadline, and transportError turns failures
 * into TerminalTransportException codes.
 */
package app.fenvatec.bankterminal

import android.os.Build
import android.os.SystemClock
import android.util.Base64
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.security.SecureRandom
import java.util.UUID

class BankTerminalRuntimeModule : Module() {
    /**
     * Permission name handed to the permission manager when both the device and the app's target
     * SDK are at API level 37 or higher.
     */
    internal val localNetworkPermission = "android.permission.ACCESS_LOCAL_NETWORK"

    /**
     * Volatile so a change made by a lifecycle callback is seen by socket code running on other
     * threads. It starts true, so sockets work before any lifecycle event arrives.
     */
    @Volatile internal var foreground = true

    override fun definition() = ModuleDefinition {
        Name("BankTerminalRuntime")

        AsyncFunction("createCredentialMaterial") Coroutine { ->
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            mapOf(
                "hex" to bytes.joinToString("") { "%02x".format(it) },
                "base64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
            )
        }

        AsyncFunction("createEnrollmentCredentials") Coroutine { -> createEnrollmentCredentialsOnIo() }

        AsyncFunction("requestLocalNetworkPermission") { promise: Promise ->
            val context = appContext.reactContext
            // The React context is needed to read the app's targetSdkVersion, so without it the
            // request cannot be judged and is rejected.
            if (context == null) {
                promise.reject("RUNTIME_UNAVAILABLE", "Native application context unavailable", null)
                return@AsyncFunction
            }
            // Below API level 37, on either the device or the app's target, no runtime request is
            // made and the promise resolves true at once.
            if (Build.VERSION.SDK_INT < 37 || context.applicationInfo.targetSdkVersion < 37) {
                promise.resolve(true)
                return@AsyncFunction
            }
            val manager = appContext.permissions
            if (manager == null) {
                promise.reject("LOCAL_NETWORK_PERMISSION_DENIED", "Permission manager unavailable", null)
                return@AsyncFunction
            }
            // The promise is not settled here; the listener resolves or rejects it when the
            // permission result arrives.
            manager.askForPermissions(
                LocalNetworkPermissionListener(promise, this@BankTerminalRuntimeModule),
                localNetworkPermission,
            )
        }

        AsyncFunction("connect") Coroutine { host: String, port: Int, timeoutMs: Int ->
            connectOnIo(this@BankTerminalRuntimeModule, host, port, timeoutMs)
        }

        AsyncFunction("read") Coroutine { id: String, timeoutMs: Int ->
            readOnIo(this@BankTerminalRuntimeModule, id, timeoutMs)
        }

        AsyncFunction("write") Coroutine { id: String, bytes: ByteArray, timeoutMs: Int ->
            writeOnIo(this@BankTerminalRuntimeModule, id, bytes, timeoutMs)
        }

        AsyncFunction("close") Coroutine { id: String ->
            closeOnIo(this@BankTerminalRuntimeModule, id)
        }

        AsyncFunction("closeAll") Coroutine { ->
            closeAllOnIo(this@BankTerminalRuntimeModule)
        }

        AsyncFunction("confirmQuiescence") Coroutine { ->
            AllSocketsClosedCheck().invoke(emptyArray())
        }

        OnActivityEntersBackground {
            // The flag is cleared before closing, so new getSocket calls fail with
            // APP_BACKGROUNDED and pending waits fail at their next slice. Close failures are
            // swallowed, and any socket that would not close stays in the map.
            foreground = false
            try {
                closeAllSockets()
            } catch (ignored: Exception) {
            }
        }

        OnActivityEntersForeground {
            // Returning to the foreground reopens nothing; sockets closed on entering the
            // background were already removed from the map.
            foreground = true
        }

        OnDestroy {
            foreground = false
            try {
                closeAllSockets()
            } catch (ignored: Exception) {
            }
        }
    }

    // The first inline bodies of connect, read and write and of the permission answer, superseded by
    // openSocket, readFromSocket, writeToSocket and LocalNetworkPermissionListener.
    private fun inlineConnect(host: String, port: Int, timeoutMs: Int) = run {
        checkTimeout(timeoutMs)
        val parsed = parseAddress(host)
        var channel: SocketChannel? = null
        try {
            val opened = SocketChannel.open()
            channel = opened
            val socket = TerminalSocket(opened)
            opened.configureBlocking(false)
            val selector = Selector.open()
            try {
                if (!opened.connect(InetSocketAddress(InetAddress.getByAddress(parsed), port))) {
                    opened.register(selector, SelectionKey.OP_CONNECT)
                    val deadline = SystemClock.elapsedRealtime() + timeoutMs
                    while (!opened.finishConnect()) {
                        awaitReady(socket, selector, deadline)
                    }
                }
            } finally {
                selector.close()
            }
            val id = UUID.randomUUID().toString()
            synchronized(monitor) { sockets[id] = socket }
            id
        } catch (error: Exception) {
            try {
                channel?.close()
            } catch (ignored: Exception) {
            }
            throw transportError(error)
        }
    }

    private fun inlineRead(id: String, timeoutMs: Int) = run {
        checkTimeout(timeoutMs)
        val socket = getSocket(id)
        try {
            val buffer = ByteBuffer.allocate(socket.channel.socket().receiveBufferSize)
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            socket.channel.configureBlocking(false)
            val selector = Selector.open()
            try {
                socket.channel.register(selector, SelectionKey.OP_READ)
                while (true) {
                    val count = socket.channel.read(buffer)
                    if (count < 0) throw TerminalTransportException("CONNECTION_CLOSED")
                    if (count > 0) break
                    awaitReady(socket, selector, deadline)
                }
            } finally {
                selector.close()
            }
            buffer.flip()
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        } catch (error: Exception) {
            throw transportError(error)
        }
    }

    private fun inlineWrite(id: String, bytes: ByteArray, timeoutMs: Int) = run {
        checkTimeout(timeoutMs)
        val socket = getSocket(id)
        try {
            val buffer = ByteBuffer.wrap(bytes)
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            socket.channel.configureBlocking(false)
            val selector = Selector.open()
            try {
                socket.channel.register(selector, SelectionKey.OP_WRITE)
                while (buffer.hasRemaining()) {
                    val count = socket.channel.write(buffer)
                    if (count == 0) {
                        awaitReady(socket, selector, deadline)
                    }
                }
            } finally {
                selector.close()
            }
        } catch (error: Exception) {
            throw transportError(error)
        }
    }

    private fun rejectingPermissionListener(promise: Promise) =
        PermissionsResponseListener { result ->
            if (result[localNetworkPermission]?.status == PermissionsStatus.GRANTED) {
                promise.resolve(true)
            } else {
                promise.reject("LOCAL_NETWORK_PERMISSION_DENIED", "Local network permission denied", null)
            }
        }

    internal fun getSocket(id: String): TerminalSocket {
        synchronized(monitor) {
            // The foreground check runs under the same lock as the lookup. An unknown id,
            // including one that was already closed, gives CONNECTION_CLOSED.
            if (!foreground) throw TerminalTransportException("APP_BACKGROUNDED")
            return sockets[id] ?: throw TerminalTransportException("CONNECTION_CLOSED")
        }
    }

    internal fun closeSocket(id: String) {
        // The lookup takes the lock, but the close runs outside it, so a slow close does not block
        // other users of the map. An unknown id returns quietly, so closing twice is not an error.
        val socket = synchronized(monitor) { sockets[id] } ?: return
        try {
            socket.channel.close()
        } catch (ignored: Exception) {
            // close() can throw yet still leave the channel shut, so an error is raised only if
            // the channel is still open.
            if (socket.channel.isOpen) throw TerminalTransportException("SOCKET_CLOSE_FAILURE")
        }
        if (socket.channel.isOpen) throw TerminalTransportException("SOCKET_CLOSE_FAILURE")
        // The entry is removed only after a confirmed close, so a failed socket stays listed and a
        // later closeAll can try it again.
        synchronized(monitor) { sockets.remove(id) }
    }

    internal fun closeAllSockets() {
        // Works on a copy of the keys because closeSocket removes entries while this loop runs.
        val ids = synchronized(monitor) { sockets.keys.toList() }
        var failed = false
        // Keeps going after a failure so one stuck socket does not leave the others open, then
        // reports a single error at the end.
        ids.forEach {
            try {
                closeSocket(it)
            } catch (ignored: Exception) {
                failed = true
            }
        }
        if (failed) throw TerminalTransportException("SOCKET_CLOSE_FAILURE")
    }

    // Waits at most 250 ms per call so background and close transitions are noticed promptly.
    internal fun awaitReady(socket: TerminalSocket, selector: Selector, deadline: Long) {
        // Checked on every slice, so a background transition or a close elsewhere ends the wait
        // within about 250 ms.
        if (!foreground || !socket.channel.isOpen) throw TerminalTransportException("CONNECTION_CLOSED")
        val remaining = deadline - SystemClock.elapsedRealtime()
        if (remaining <= 0) throw TerminalTransportException("TRANSPORT_TIMEOUT")
        // Example: with 600 ms left, the selects wait up to 250, 250 and 100 ms. The next call
        // finds nothing remaining and throws TRANSPORT_TIMEOUT. A select may also return early
        // when the channel becomes ready.
        selector.select(minOf(remaining, 250))
        // Clearing the selected keys lets the next select report readiness again; the caller
        // retries the I/O operation itself.
        selector.selectedKeys().clear()
    }

    // Accepts only dotted-decimal IPv4 hosts in the private ranges, excluding .0 and .255 hosts.
    internal fun parseAddress(host: String): ByteArray {
        val parts = host.split('.')
        if (
            parts.size != 4 ||
            parts.any { !it.matches(Regex("^(0|[1-9][0-9]{0,2})$")) }
        ) {
            throw TerminalTransportException("INVALID_ARGUMENT")
        }
        val octets = parts.map { it.toInt() }
        if (
            octets.any { it !in 0..255 } ||
            octets[3] !in 1..254 ||
            !(
                octets[0] == 10 ||
                    (octets[0] == 172 && octets[1] in 16..31) ||
                    (octets[0] == 192 && octets[1] == 168)
                )
        ) {
            throw TerminalTransportException("INVALID_ARGUMENT")
        }
        // toByte keeps the low eight bits, so 200 becomes -56. The array still holds the four
        // octets in order, as InetAddress.getByAddress expects.
        return octets.map(Int::toByte).toByteArray()
    }

    internal fun checkTimeout(value: Int) {
        // Allows 1 to 300000 ms (five minutes); zero and negative values are rejected.
        if (value !in 1..300_000) throw TerminalTransportException("INVALID_ARGUMENT")
    }

    internal fun transportError(error: Exception): Exception {
        // Errors that already carry a code pass through unchanged. SecurityException maps to the
        // permission code, and every other exception becomes TRANSPORT_FAILURE without its
        // original message.
        if (error is TerminalTransportException) return error
        if (error is SecurityException) {
            return TerminalTransportException("LOCAL_NETWORK_PERMISSION_DENIED")
        }
        return TerminalTransportException("TRANSPORT_FAILURE")
    }

    companion object {
        /**
         * Held in the companion object, so the lock and the map are shared by all instances. Every
         * access to sockets in this class takes the monitor.
         */
        internal val monitor = Object()
        internal val sockets = mutableMapOf<String, TerminalSocket>()
    }
}
