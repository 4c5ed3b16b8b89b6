/*
 * Drives NsdHelper through publishing, discovery, connecting, messaging, file transfer,
 * cancellation and disconnecting, and checks each step against the exact callback lines that
 * Recorder writes. Callbacks arrive on the main looper, so await idles it and polls a condition
 * under a 20-second wall-clock limit. helpers collects every NsdHelper and registrations collects
 * every raw NsdManager registration, so tearDown can stop them all after each test. connectPair
 * builds the publishing "server" and the connected "client" that most tests use; helpers[0] and
 * helpers[1] are those two, in that order.
 */
package com.melvorio.flutter_nearby_connections

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import com.koushikdutta.async.http.server.AsyncHttpServer
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NsdHelperTest {

    /** Records each callback as one line, such as "notifyMessage(server, hi)". */
    private class Recorder : NsdHelper.NsdHelperListener {
        /**
         * Kept in arrival order. Tests compare whole strings, so argument order and Double
         * formatting such as 1.0 or 0.0 matter.
         */
        val events = mutableListOf<String>()
        private fun add(callback: String, vararg args: Any?) {
            // For example, add("notifyMessage", "client", "hi") gives notifyMessage(client, hi),
            // and a null argument prints as null.
            events += callback + args.joinToString(", ", "(", ")")
        }
        /**
         * A missing info or host prints as null. That is why registered and lost lines show null
         * where resolved lines show the address, and why lost lines also show port 0.
         */
        private fun NsdServiceInfo?.text() =
            "${this?.serviceName} ${this?.serviceType} ${this?.host?.hostAddress} ${this?.port}"
        override fun notifyConnectFailed(serviceName: String?, addr: String?, port: Int) =
            add("notifyConnectFailed", serviceName, addr, port)
        override fun notifyFileProgress(fileName: String?, filePath: String?, progress: Double) =
            add("notifyFileProgress", fileName, filePath, progress)
        override fun notifyFileSendProgress(msg_id: String?, fileName: String?, filePath: String?, progress: Double) =
            add("notifyFileSendProgress", msg_id, fileName, filePath, progress)
        override fun notifyFileCancelled(msg_id: String?, filePath: String?, message: String?) =
            add("notifyFileCancelled", msg_id, filePath, message)
        override fun notifyFileReceived(msg_id: String?, fileName: String?, filePath: String?, message: String?) =
            add("notifyFileReceived", msg_id, fileName, filePath, message)
        override fun onClientDisconnected(peerName: String?) = add("onClientDisconnected", peerName)
        override fun notifyConnected(serviceName: String?, addr: String?, port: Int) =
            add("notifyConnected", serviceName, addr, port)
        override fun notifyMessage(msg_id: String?, message: String?) = add("notifyMessage", msg_id, message)
        override fun onServiceRegistered2(serviceInfo: NsdServiceInfo?) =
            add("onServiceRegistered2", serviceInfo.text())
        override fun onServiceLost2(serviceInfo: NsdServiceInfo?) = add("onServiceLost2", serviceInfo.text())
        override fun onServiceResolved(serviceInfo: NsdServiceInfo?) =
            add("onServiceResolved", serviceInfo.text())
        override fun notifyClientJoined(peerName: String?) = add("notifyClientJoined", peerName)
    }

    private lateinit var activity: Activity
    private val helpers = mutableListOf<NsdHelper>()
    /**
     * This is the address expected in resolved and connect lines; connectPair connects to it
     * directly.
     */
    private val loopback = InetAddress.getLoopbackAddress().hostAddress!!
    /**
     * JUnit builds a fresh instance for every test, so each test gets its own port.
     */
    private val port = freePort()

    /**
     * Binds port 0 so the system assigns a free port, then closes the socket. The number is
     * reported but not held.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Each helper is appended in creation order, which is the order that indexes like helpers[1]
     * rely on.
     */
    private fun helper(events: Recorder) = NsdHelper(activity, events, activity).also { helpers += it }

    /** Idles the main looper, where every callback is posted, until [condition] holds. */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // This counts real elapsed time, not looper time, because idle() runs only tasks that
            // are already due.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Needs an exact, whole-line match, unlike the prefix checks used elsewhere.
     */
    private fun Recorder.awaitEvent(event: String) = await(event) { event in events }

    private val server = Recorder()
    private val client = Recorder()

    /** Publishes "server" and connects "client" to it; returns both helpers. */
    private fun connectPair(): Pair<NsdHelper, NsdHelper> {
        val serverHelper = helper(server)
        serverHelper.startPublish("server", "chat", port)
        val clientHelper = helper(client)
        clientHelper.startDiscovery("client", "chat", port)
        // Connects straight to loopback and the known port, without waiting for discovery to
        // resolve the server.
        clientHelper.connect("server", loopback, port)
        client.awaitEvent("notifyConnected(server, $loopback, $port)")
        // Waits for both sides, so later sends start on a pair that has fully joined.
        server.awaitEvent("notifyClientJoined(client)")
        return serverHelper to clientHelper
    }

    /**
     * Unregistered in tearDown, so services registered by one test do not leak into the next.
     */
    private val registrations = mutableListOf<NsdManager.RegistrationListener>()

    /**
     * Registers a service directly with NsdManager and no socket behind it, under the type that
     * formatServiceType gives for "chat".
     */
    private fun register(name: String, servicePort: Int) {
        val registration = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
        }
        val info = NsdServiceInfo()
        info.serviceName = name
        info.serviceType = "_chat._tcp."
        info.port = servicePort
        // The listener ignores every result; the test only needs the service to be discoverable.
        nsdManager().registerService(info, NsdManager.PROTOCOL_DNS_SD, registration)
        registrations += registration
    }

    private fun nsdManager() = activity.getSystemService(Context.NSD_SERVICE) as NsdManager

    private fun randomFile(size: Int): File {
        val file = File(activity.filesDir, "photo.bin")
        file.writeBytes(Random.nextBytes(size))
        return file
    }

    /**
     * Sends 32 MiB, far more than goes out before a cancel lands, and waits until [side] reports
     * the first chunk: a cancel sent before "File Info" reaches the receiver would be lost.
     */
    private fun startLargeSend(sender: NsdHelper, side: Recorder, progress: String): File {
        // 32 shl 20 is 33,554,432 bytes.
        val file = randomFile(32 shl 20)
        sender.startFileSend(file.path)
        // A progress line that does not end in " 0.0)" means at least one chunk has moved. The
        // prefix chooses which side's progress counts.
        await("the first chunk") { side.events.any { it.startsWith(progress) && !it.endsWith(" 0.0)") } }
        return file
    }

    /**
     * The path where the test expects the receiving helper to put incoming files:
     * cacheDir/Nearby/<name>.
     */
    private fun received(name: String) = File(activity.cacheDir, "Nearby/$name")

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Stops both roles on every helper, whichever it played, then removes raw registrations
        // and runs the callbacks this posts.
        helpers.forEach { it.stopDiscovery(); it.stopPublish() }
        registrations.forEach { nsdManager().unregisterService(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun publishRegistersTheServiceUnderItsFormattedType() {
        helper(server).startPublish("server", "chat", port)
        // "chat" becomes "_chat._tcp.", and the registered info has no host, hence the null.
        server.awaitEvent("onServiceRegistered2(server _chat._tcp. null $port)")
    }

    @Test
    fun discoveryResolvesOnlyPeersOfTheSameTypeAndPort() {
        // Services without a server: this device's own name on the same port, a peer on another.
        register("client", port)
        // This service shares the type but uses another free port.
        register("elsewhere", freePort())
        helper(server).startPublish("server", "chat", port)
        helper(client).startDiscovery("client", "chat", port)
        client.awaitEvent("onServiceResolved(server _chat._tcp. $loopback $port)")
        // The exact list proves that neither this device's own name nor the other-port service was
        // resolved.
        assertEquals(listOf("onServiceResolved(server _chat._tcp. $loopback $port)"), client.events)
    }

    @Test
    fun connectJoinsTheClientAndTheServer() {
        connectPair()
    }

    @Test
    fun connectWhereNothingListensFails() {
        // Nothing listens on the port, because freePort closed its socket, so the connect must
        // fail.
        helper(client).connect("server", loopback, port)
        client.awaitEvent("notifyConnectFailed(server, $loopback, $port)")
    }

    @Test
    fun theServerClosesASecondClient() {
        connectPair()
        val second = Recorder()
        // A second client of the same server is refused with notifyConnectFailed.
        helper(second).connect("server", loopback, port)
        second.awaitEvent("notifyConnectFailed(server, $loopback, $port)")
        // helpers[1] is the first client from connectPair; its link must still carry a message
        // after the refusal.
        helpers[1].sendMessage("still here")
        server.awaitEvent("notifyMessage(client, still here)")
    }

    @Test
    fun aHandshakeThatStallsIsClosedAfter30Seconds() {
        val silent = AsyncHttpServer()
        var hello = false
        // This websocket server at /websocket/ records the client's first string but never
        // answers, so the handshake stalls.
        silent.websocket("/websocket/") { webSocket, _ -> webSocket.setStringCallback { hello = true } }
        silent.listen(port)
        try {
            helper(client).connect("server", loopback, port)
            await("the client's hello") { hello }
            // idleFor advances looper time. At 29 seconds no failure may be reported yet; after
            // one more second it must come.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
            assertFalse(client.events.any { it.startsWith("notifyConnectFailed") })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            client.awaitEvent("notifyConnectFailed(server, $loopback, $port)")
        } finally {
            // Stopped in finally so the port is released even if an assertion fails.
            silent.stop()
        }
    }

    @Test
    fun messagesGoBothWays() {
        val (serverHelper, clientHelper) = connectPair()
        clientHelper.sendMessage("hello server")
        server.awaitEvent("notifyMessage(client, hello server)")
        serverHelper.sendMessage("hello client")
        client.awaitEvent("notifyMessage(server, hello client)")
    }

    @Test
    fun aFileArrivesWhole() {
        val (_, clientHelper) = connectPair()
        val file = randomFile(200_000)
        clientHelper.startFileSend(file.path)
        val copy = received(file.name)
        server.awaitEvent("notifyFileReceived(client, ${file.name}, ${copy.path}, null)")
        // Compares the received copy with the original byte for byte.
        assertArrayEquals(file.readBytes(), copy.readBytes())
        // After a complete send, the sender reports notifyFileCancelled with a null message, and
        // its progress has reached 1.0.
        client.awaitEvent("notifyFileCancelled(${file.name}, ${file.path}, null)")
        assertTrue("notifyFileProgress(${file.name}, ${file.path}, 1.0)" in client.events)
    }

    @Test
    fun aChunkThatCannotBeWrittenCancelsTheReceive() {
        val (serverHelper, clientHelper) = connectPair()
        val file = startLargeSend(clientHelper, server, "notifyFileSendProgress")
        val copy = received(file.name)
        // The disk fails mid-file: the receiver's stream refuses every later write.
        val output = NsdHelper::class.java.getDeclaredField("fileOutput").apply { isAccessible = true }
        (output.get(serverHelper) as FileOutputStream).close()
        // The receiver reports why it failed, the sender hears "Transaction cancelled", and the
        // partial copy must be gone.
        server.awaitEvent("notifyFileReceived(client, ${file.name}, ${copy.path}, File write failed)")
        client.awaitEvent("notifyFileCancelled(${file.name}, ${file.path}, Transaction cancelled)")
        assertFalse(copy.exists())
    }

    @Test
    fun aFileSentWithoutAConnectionIsReportedCancelled() {
        val file = randomFile(1000)
        // This helper never connected, so the send is reported cancelled with "Server
        // disconnected".
        helper(client).startFileSend(file.path)
        client.awaitEvent("notifyFileCancelled(${file.name}, ${file.path}, Server disconnected)")
    }

    @Test
    fun cancelSendStopsTheSendAndTheReceiverDropsThePartialFile() {
        val (_, clientHelper) = connectPair()
        // Waits on the sender's own progress, since the sender is the side that cancels.
        val file = startLargeSend(clientHelper, client, "notifyFileProgress")
        val copy = received(file.name)
        clientHelper.cancelSend()
        server.awaitEvent("notifyFileReceived(client, ${file.name}, ${copy.path}, Transaction cancelled)")
        assertFalse(copy.exists())
    }

    @Test
    fun cancelReceiveDropsThePartialFileAndStopsTheSender() {
        val (serverHelper, clientHelper) = connectPair()
        // Waits until the receiver has reported progress, so its partial file exists before it
        // cancels.
        val file = startLargeSend(clientHelper, server, "notifyFileSendProgress")
        val copy = received(file.name)
        serverHelper.cancelReceive()
        client.awaitEvent("notifyFileCancelled(${file.name}, ${file.path}, Transaction cancelled)")
        assertFalse(copy.exists())
    }

    @Test
    fun disconnectReachesBothSides() {
        val (_, clientHelper) = connectPair()
        // Mid-file: the progress reports still queued must not fail once the path is cleared.
        startLargeSend(clientHelper, client, "notifyFileProgress")
        // Disconnects while chunks are still going out.
        clientHelper.disconnectSockets()
        server.awaitEvent("onClientDisconnected(client)")
        client.awaitEvent("notifyConnectFailed(server, $loopback, $port)")
    }

    @Test
    fun stopPublishIsSeenAsLostAndRefusesConnections() {
        val serverHelper = helper(server)
        // A space in a found name comes escaped as \032; the listener gets it back as a space.
        serverHelper.startPublish("my\\032server", "chat", port)
        helper(client).startDiscovery("client", "chat", port)
        client.awaitEvent("onServiceResolved(my server _chat._tcp. $loopback $port)")
        serverHelper.stopPublish()
        // Lost info carries only name and type, hence host null and port 0.
        client.awaitEvent("onServiceLost2(my server _chat._tcp. null 0)")
        // helpers[1] is the discovering client. After stopPublish nothing accepts on the port, so
        // the connect fails.
        helpers[1].connect("server", loopback, port)
        client.awaitEvent("notifyConnectFailed(server, $loopback, $port)")
    }

    @Test
    fun formatServiceTypeAddsOnlyWhatIsMissing() {
        val helper = helper(server)
        for (type in listOf("chat", "_chat._tcp", "_chat._tcp.")) {
            // The first argument is the assertion message, so a failure names the input that
            // broke.
            assertEquals(type, "_chat._tcp.", helper.formatServiceType(type))
        }
    }
}
