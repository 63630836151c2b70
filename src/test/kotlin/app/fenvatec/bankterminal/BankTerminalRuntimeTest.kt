/*
 * Drives the BankTerminalRuntime module through the stub React host as JavaScript would, against a
 * real TCP peer. Each test resumes MainActivity and listens on the peer address, and connect opens
 * a module socket and accepts its other end, so bytes are checked on both sides. code turns a
 * rejection into its CodedException code so that tests compare strings. Read timeouts are driven
 * by advancing Robolectric's clock.
 */
package app.fenvatec.bankterminal

import android.os.Build
import android.util.Base64
import app.fenvatec.shop.MainActivity
import app.fenvatec.shop.MainApplication
import expo.modules.kotlin.exception.CodedException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

/** The terminal peer listens on a private address inside the network namespace that .ci/test makes. */
@RunWith(RobolectricTestRunner::class)
class BankTerminalRuntimeTest {
  /**
   * A missing or empty terminal.peer property fails every test at construction with this message.
   */
  private val peer = requireNotNull(System.getProperty("terminal.peer")?.ifEmpty { null }) { "run the tests through .ci/test" }
  private lateinit var app: ActivityController<MainActivity>
  private lateinit var server: ServerSocket
  private val host get() = (app.get().application as MainApplication).reactHost

  @Before
  fun start() {
    // setup() runs the activity through create, start and resume, so the host has had onHostResume
    // and the modules are in the foreground before the first call.
    app = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Port 0 lets the system pick a free port on the peer address, and soTimeout makes each accept
    // give up after 5 s instead of hanging the test.
    server = ServerSocket(0, 8, InetAddress.getByName(peer)).apply { soTimeout = 5_000 }
  }

  @After
  fun stop() {
    host.destroy()
    server.close()
  }

  /**
   * Waits at most 10 s. A rejection arrives as an ExecutionException whose cause is the
   * CodedException, and a missed deadline arrives as a TimeoutException.
   */
  private fun call(function: String, vararg args: Any?) =
    host.call("BankTerminalRuntime", function, *args).get(10, TimeUnit.SECONDS)

  /**
   * A resolution becomes "resolved <value>" and a rejection becomes its code, so one assertEquals
   * checks either; a cause that is not a CodedException makes the cast throw and fails the test.
   */
  private fun code(function: String, vararg args: Any?) =
    try {
      "resolved ${call(function, *args)}"
    } catch (error: ExecutionException) {
      (error.cause as CodedException).code
    }

  /** Connects with a timeout that differs from the port, then takes the peer's end. */
  private fun connect(): Pair<String, Socket> =
    call("connect", peer, server.localPort, 5_000) as String to server.accept().apply { soTimeout = 5_000 }

  /**
   * Polls every 10 ms until the module marks the socket as reading, so the next call meets a read
   * already waiting; getValue throws for an id the module no longer holds.
   */
  private fun awaitRead(id: String) {
    while (!BankTerminalRuntimeModule.sockets.getValue(id).reading.get()) Thread.sleep(10)
  }

  @Test
  fun credentialMaterialIsOneSetOfRandomBytes() {
    val material = call("createCredentialMaterial") as Map<*, *>
    val bytes = Base64.decode(material["base64"] as String, Base64.NO_WRAP)
    assertEquals(32, bytes.size)
    // "and 0xff" turns a negative byte such as -1 into 255, so it prints as ff rather than
    // ffffffff; 32 bytes give 64 characters.
    assertEquals(bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }, material["hex"])
  }

  @Test
  fun enrollmentCredentialsHoldAnIdAndASecret() {
    val credentials = call("createEnrollmentCredentials") as Map<*, *>
    UUID.fromString(credentials["installationId"] as String)
    assertEquals(true, (credentials["enrollmentSecret"] as String).matches(Regex("[0-9a-f]{64}")))
  }

  @Test
  fun localNetworkPermissionIsGrantedBelowApi37AndAskedOnIt() {
    assertEquals(true, call("requestLocalNetworkPermission"))
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
    // Raising SDK_INT to 37 alone still gives true, because the app's targetSdkVersion is still
    // below 37.
    assertEquals(true, call("requestLocalNetworkPermission"))
    app.get().application.applicationInfo.targetSdkVersion = 37
    // With both at 37 and ACCESS_LOCAL_NETWORK not held, the request resolves false instead of
    // rejecting, and connect is then refused.
    assertEquals(false, call("requestLocalNetworkPermission"))
    assertEquals("LOCAL_NETWORK_PERMISSION_DENIED", code("connect", peer, server.localPort, 5_000))
    // The stub host answers permission requests from checkSelfPermission, so a grant through the
    // shadow application is enough for the next request to resolve true.
    shadowOf(app.get().application).grantPermissions("android.permission.ACCESS_LOCAL_NETWORK")
    assertEquals(true, call("requestLocalNetworkPermission"))
    connect()
    host.destroy()
    assertEquals("RUNTIME_UNAVAILABLE", code("requestLocalNetworkPermission"))
  }

  @Test
  fun writeSendsEveryByteAndReadReturnsThePeersAnswer() {
    val (id, peerEnd) = connect()
    // 60 000 bytes count up and wrap through toByte: index 200 gives -56 and index 256 gives 0.
    val payload = ByteArray(60_000) { it.toByte() }
    call("write", id, payload, 5_000)
    val received = peerEnd.getInputStream().readNBytes(payload.size)
    assertArrayEquals(payload, received)
    peerEnd.getOutputStream().write(byteArrayOf(2, 0, 3))
    assertArrayEquals(byteArrayOf(2, 0, 3), call("read", id, 5_000) as ByteArray)
  }

  @Test
  fun readGivesNullOnceThePeerClosesAndTheSocketIsGone() {
    val (id, peerEnd) = connect()
    peerEnd.close()
    assertNull(call("read", id, 5_000))
    // After end of stream resolved the first read with null, the module no longer holds the
    // socket, so its id rejects like an id that never existed.
    assertEquals("CONNECTION_CLOSED", code("read", id, 5_000))
    assertEquals("CONNECTION_CLOSED", code("read", "unknown", 5_000))
  }

  @Test
  fun closeEndsTheConnectionAndQuiescenceFollows() {
    val (id, peerEnd) = connect()
    assertEquals(false, call("confirmQuiescence"))
    call("close", id)
    assertEquals(-1, peerEnd.getInputStream().read())
    assertEquals(true, call("confirmQuiescence"))
  }

  @Test
  fun closeAllEndsEveryConnection() {
    val ends = List(2) { connect().second }
    call("closeAll")
    ends.forEach { assertEquals(-1, it.getInputStream().read()) }
    assertEquals(true, call("confirmQuiescence"))
  }

  @Test
  fun backgroundClosesEverySocketAndRefusesCallsUntilForeground() {
    val (id, peerEnd) = connect()
    // The stub host turns pause into the module's background event, and the module closes the
    // socket, so the peer reads end of stream.
    app.pause()
    assertEquals(-1, peerEnd.getInputStream().read())
    assertEquals("APP_BACKGROUNDED", code("connect", peer, server.localPort, 5_000))
    // New connects and calls on an old id both reject with APP_BACKGROUNDED; for the closed id,
    // that code comes instead of CONNECTION_CLOSED.
    assertEquals("APP_BACKGROUNDED", code("read", id, 5_000))
    app.resume()
    connect()
    host.destroy()
    // Ending the host while a socket is open still leaves the module quiescent.
    assertEquals(true, call("confirmQuiescence"))
  }

  @Test
  fun argumentsOutsideTheRulesAreInvalid() {
    val (id, _) = connect()
    listOf("127.0.0.1", "10.0.0.255", "10.0.0", "010.0.0.1", "172.32.0.1", "localhost").forEach {
      assertEquals(it, "INVALID_ARGUMENT", code("connect", it, server.localPort, 5_000))
    }
    assertEquals("INVALID_ARGUMENT", code("connect", peer, 0, 5_000))
    assertEquals("INVALID_ARGUMENT", code("connect", peer, 65_536, 5_000))
    assertEquals("INVALID_ARGUMENT", code("read", id, 0))
    assertEquals("INVALID_ARGUMENT", code("read", id, 300_001))
    assertEquals("INVALID_ARGUMENT", code("write", id, ByteArray(0), 5_000))
    // Writes need at least one byte and reject 65 537 bytes, while the 60 000 in the write test
    // pass.
    assertEquals("INVALID_ARGUMENT", code("write", id, ByteArray(65_537), 5_000))
  }

  @Test
  fun aFifthSocketIsOverTheLimit() {
    repeat(4) { connect() }
    // With four sockets open, the fifth connect rejects; code is used here, so no accept is waited
    // for.
    assertEquals("SOCKET_LIMIT", code("connect", peer, server.localPort, 5_000))
  }

  @Test
  fun aRefusedConnectionIsATransportFailure() {
    val port = server.localPort
    // With the listener closed the connect is refused, which maps to TRANSPORT_FAILURE and leaves
    // no socket behind.
    server.close()
    assertEquals("TRANSPORT_FAILURE", code("connect", peer, port, 5_000))
    assertEquals(true, call("confirmQuiescence"))
  }

  @Test
  fun aSecondReadWhileOneWaitsIsBusyAndASilentPeerTimesOut() {
    val (id, _) = connect()
    val first = host.call("BankTerminalRuntime", "read", id, 1_000)
    awaitRead(id)
    assertEquals("OPERATION_BUSY", code("read", id, 1_000))
    // The clock moves only when the test moves it; the read looks at it at least every 250 ms.
    repeat(50) {
      // Each round moves the clock 500 ms and gives the read 50 ms of real time to notice, so two
      // rounds pass its 1 000 ms timeout; advancing stops once the read is done.
      if (!first.isDone) ShadowSystemClock.advanceBy(Duration.ofMillis(500)).also { Thread.sleep(50) }
    }
    // If the read had resolved instead, exceptionOrNull gives null and the cast throws, failing
    // the test.
    val error = runCatching { first.get(10, TimeUnit.SECONDS) }.exceptionOrNull() as ExecutionException
    assertEquals("TRANSPORT_TIMEOUT", (error.cause as CodedException).code)
    assertEquals("CONNECTION_CLOSED", code("read", id, 1_000))
  }
}
