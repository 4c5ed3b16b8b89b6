/*
 * Runs two NsdHelper instances in one Robolectric process through a whole session: alice publishes
 * a "chat" service, bob discovers and resolves it, connects, each side sends one message, bob
 * sends a file, and then both tear down. Every listener callback is printed and appended to seen.
 * waitFor idles the main looper until a line with a given prefix appears, so each step starts only
 * after the previous step's callback has been recorded. peer carries the resolved service from
 * onServiceResolved to the connect call.
 */
package com.melvorio.flutter_nearby_connections

import android.app.Activity
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The library's start: one device publishes a "chat" service, another discovers it, connects,
 * trades a message each way, sends a small file and disconnects. Run under Robolectric with
 * `mvn -q test -Dtest=NsdHelperExample`; it prints every callback.
 */
@RunWith(RobolectricTestRunner::class)
class NsdHelperExample {
    /**
     * Shared by both listeners. Each entry starts with the device name, which is how waitFor tells
     * alice's callbacks from bob's.
     */
    private val seen = mutableListOf<String>()
    /**
     * Set by any listener that gets onServiceResolved. Only bob discovers here, so it holds the
     * service bob connects to.
     */
    private var peer: NsdServiceInfo? = null

    private inner class PrintingListener(private val device: String) : NsdHelper.NsdHelperListener {
        private fun print(callback: String) {
            println("$device: $callback")
            seen += "$device: $callback"
        }

        override fun notifyConnectFailed(serviceName: String?, addr: String?, port: Int) =
            print("notifyConnectFailed($serviceName, $addr, $port)")
        override fun notifyFileProgress(fileName: String?, filePath: String?, progress: Double) =
            print("notifyFileProgress($fileName, $progress)")
        override fun notifyFileSendProgress(msg_id: String?, fileName: String?, filePath: String?, progress: Double) =
            print("notifyFileSendProgress($msg_id, $fileName, $progress)")
        override fun notifyFileCancelled(msg_id: String?, filePath: String?, message: String?) =
            print("notifyFileCancelled($msg_id, $filePath, $message)")
        override fun notifyFileReceived(msg_id: String?, fileName: String?, filePath: String?, message: String?) =
            print("notifyFileReceived($msg_id, $fileName, $filePath, $message)")
        override fun onClientDisconnected(peerName: String?) = print("onClientDisconnected($peerName)")
        override fun notifyConnected(serviceName: String?, addr: String?, port: Int) =
            print("notifyConnected($serviceName, $addr, $port)")
        override fun notifyMessage(msg_id: String?, message: String?) = print("notifyMessage($msg_id, $message)")
        override fun onServiceRegistered2(serviceInfo: NsdServiceInfo?) = print("onServiceRegistered2($serviceInfo)")
        override fun onServiceLost2(serviceInfo: NsdServiceInfo?) = print("onServiceLost2($serviceInfo)")
        /**
         * Stores the peer before printing, so peer is already set by the time waitFor sees the
         * line.
         */
        override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
            peer = serviceInfo
            print("onServiceResolved($serviceInfo)")
        }
        override fun notifyClientJoined(peerName: String?) = print("notifyClientJoined($peerName)")
    }

    /** An app's main looper runs by itself; under Robolectric it is idled until the callback comes. */
    private fun waitFor(callback: String) {
        // This is twenty seconds of wall-clock time. After it passes, check throws
        // IllegalStateException with "no <callback>".
        val deadline = System.currentTimeMillis() + 20_000
        // Matches by prefix, so "bob: notifyConnected" matches the full printed line whatever its
        // arguments are.
        while (seen.none { it.startsWith(callback) }) {
            check(System.currentTimeMillis() < deadline) { "no $callback" }
            // idle() runs only what is already posted to the main looper; the short sleep lets
            // other threads post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Binding port 0 lets the system pick a free port; the socket is closed again so alice can
        // use that number.
        val port = ServerSocket(0).use { it.localPort }

        val alice = NsdHelper(activity, PrintingListener("alice"), activity)
        alice.startPublish("alice", "chat", port)
        waitFor("alice: onServiceRegistered2")

        val bob = NsdHelper(activity, PrintingListener("bob"), activity)
        // Uses the same type and port that alice published.
        bob.startDiscovery("bob", "chat", port)
        waitFor("bob: onServiceResolved")
        // The !! cannot fail here, because waitFor above already required onServiceResolved, which
        // sets peer.
        val found = peer!!
        bob.connect(found.serviceName, found.host.hostAddress!!, found.port)
        waitFor("bob: notifyConnected")
        // Both ends must report, bob as connected and alice as joined, before messages are sent.
        waitFor("alice: notifyClientJoined")

        bob.sendMessage("Hello Alice")
        waitFor("alice: notifyMessage")
        alice.sendMessage("Hello Bob")
        waitFor("bob: notifyMessage")

        val file = File(activity.filesDir, "note.txt")
        file.writeText("A small file from Bob.")
        // Only the path is passed. The test expects the receiver to write the file under
        // cacheDir/Nearby with the same name, which is read back below.
        bob.startFileSend(file.path)
        waitFor("alice: notifyFileReceived")
        // The test expects the sender to report notifyFileCancelled once the file has been
        // received.
        waitFor("bob: notifyFileCancelled")
        println("alice received: " + File(activity.cacheDir, "Nearby/note.txt").readText())

        // alice sees this client-side disconnect as onClientDisconnected, and bob sees it as
        // notifyConnectFailed.
        bob.disconnectSockets()
        waitFor("alice: onClientDisconnected")
        waitFor("bob: notifyConnectFailed")

        // bob's discovery is still running, so it hears the unpublish as onServiceLost2.
        alice.stopPublish()
        waitFor("bob: onServiceLost2")
        bob.stopDiscovery()
        // Runs the callbacks that stopDiscovery posted, before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
