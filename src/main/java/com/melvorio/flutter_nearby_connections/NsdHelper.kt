/*
 * Pairs two Android devices on the local network: NsdManager publishes or discovers a DNS-SD
 * service, and a WebSocket link carries a text handshake, chat messages and file transfers. Each
 * instance runs an AsyncHttpServer that keeps at most one peer on /websocket/, and connect opens
 * at most one outgoing client socket. Files go from the client side to the server side as a File
 * Info text, binary chunks and File Done, answered by File Received; cancel messages can come from
 * either side. Transfer state (fileName, filePath, fileOutput, cancelled, byte counters) is shared
 * by both directions and the socket callbacks, and listener calls are posted to the main looper.
 */
package com.melvorio.flutter_nearby_connections

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdManager.DiscoveryListener
import android.net.nsd.NsdManager.RegistrationListener
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.WebSocket
import com.koushikdutta.async.http.server.AsyncHttpServer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NsdHelper(
        context: Context,
        val listener: NsdHelperListener,
        private val activity: Activity
) {
    private var nsdManager: NsdManager
    var serviceName = "Nearby Service" // NsdServiceInfo的serviceName
    var port = 80
    private var discoveryListener: DiscoveryListener? = null
    private var registrationListener: RegistrationListener? = null
    private var server: AsyncHttpServer? = null // 本机服务端
    private var serverSocket: WebSocket? = null // 本机客服端作为服务端的socket（只有一个）
    private var clientSocket: WebSocket? = null // 本机主动发送请求成为客户端的socket（只有一个）
    private var peerName = "" // 对方设备名称：上面两个请求加入成功时记录的对方设备名称
    /**
     * Set to true only when the server answers "Server Accept Connection."; the connect timeout
     * reads it to decide whether to close the socket.
     */
    private var connected = false
    /**
     * Shared stop flag: the sendFile loop ends when it is set, the data callback drops chunks, and
     * a File Done arriving afterwards is ignored.
     */
    private var cancelled = false

    /**
     * Received bytes divided by the announced fileSize gives the receive progress, e.g. 32768 of
     * 65536 gives 0.5.
     */
    private var bytesReceived = 0
    private var fileSize = 0
    private var fileName: String? = null
    private var filePath: String? = null
    private var fileOutput: FileOutputStream? = null


    private val handler: Handler // used to schedule a timeout when a device is being connected
    private var timeoutTask: Runnable? = null


    interface NsdHelperListener {
        fun notifyConnectFailed(serviceName: String?, addr: String?, port: Int)
        fun notifyFileProgress(fileName: String?, filePath: String?, progress: Double)
        fun notifyFileSendProgress(msg_id: String?, fileName: String?, filePath: String?, progress: Double)
        fun notifyFileCancelled(msg_id: String?, filePath: String?, message: String?)
        fun notifyFileReceived(msg_id: String?, fileName: String?, filePath: String?, message: String?)
        fun onClientDisconnected(peerName: String?)
        fun notifyConnected(serviceName: String?, addr: String?, port: Int)
        fun notifyMessage(msg_id: String?, message: String?)
        fun onServiceRegistered2(serviceInfo: NsdServiceInfo?)
        fun onServiceLost2(serviceInfo: NsdServiceInfo?)
        fun onServiceResolved(serviceInfo: NsdServiceInfo?)
        fun notifyClientJoined(peerName: String?)
    }

    init {
        nsdManager =
                context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // The server is only created here; it starts listening when startPublish calls
        // setServerPort.
        initServer() // 初始化 WebSocket 服务端
        peerName = ""
        // The no-argument Handler binds to the looper of the constructing thread, which the
        // connect timeout runs on.
        handler = Handler()
    }

    /**
     * Used to connect to a server. 发送请求之前的初始化操作
     */
    fun connect(serviceName: String, address: String, port: Int) {
        // clientSocket is set only after the websocket callback succeeds, so this stops a second
        // connect once a socket exists.
        if (clientSocket != null) return
        val url = String.format("ws://%s:%d/websocket/", address, port)

        connected = false
        // Drops the previous attempt's timeout so that only the newest connect can close its
        // socket.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask!!)
        }

        timeoutTask = Runnable {
            // If the socket still does not exist after 30 s, nothing happens here; if it exists
            // but the handshake has not finished, closing it sends the closed callback below,
            // which reports notifyConnectFailed.
            if (clientSocket != null && !connected) {
                Log.d("NsdHelper", "Client Socket time out")
                clientSocket?.close()
            }
        }
        handler.postDelayed(timeoutTask!!, 30000) // 30秒后如果仍未连接成功则超时关闭

        AsyncHttpClient.getDefaultInstance().websocket(url, null as String?) { ex, webSocket ->
            //此回调可以探测到 client 是否发送成功，并给出错误反馈
            if (ex != null) {
                ex.printStackTrace()
                Handler(Looper.getMainLooper()).post { listener.notifyConnectFailed(serviceName, address, port) }
                return@websocket
            }
            // Stored before the handshake ends, so sendMessage can already use this socket while
            // connected is still false.
            clientSocket = webSocket
            webSocket.send("Hello Server")
            // Runs on every close, including a timeout, a reject or a disconnect after a good
            // connection, and each of these reports notifyConnectFailed.
            webSocket.setClosedCallback {
                Log.d("NsdHelper", "Client Socket closed")
                Handler(Looper.getMainLooper()).post { listener.notifyConnectFailed(serviceName, address, port) }
                clientSocket = null
                connected = false
            }
            webSocket.setStringCallback { msg ->
                Log.d("NsdHelper", "Client Socket receive string = $msg")
                if (msg.compareTo("Welcome Client!") == 0) {
                    SystemClock.sleep(50)
                    // Sends this device's own name from the field; inside this lambda a bare
                    // serviceName means the remote name passed to connect.
                    clientSocket?.send("Request Connection!" + this@NsdHelper.serviceName)
                } else if (msg.compareTo("Server Accept Connection.") == 0) {
                    connected = true
                    Handler(Looper.getMainLooper()).post { listener.notifyConnected(serviceName, address, port) }
                } else if (msg.compareTo("Server Reject Connection.") == 0) {
                    Handler(Looper.getMainLooper()).post { listener.notifyConnectFailed(serviceName, address, port) }
                    clientSocket?.close()
                    clientSocket = null
                    connected = false
                } else if (msg.startsWith("File Received<<!@\$&#>>")) {
                    // The receiver echoes "File Received", the size and the name, so a valid reply
                    // splits into three parts.
                    val parts = msg.split("<<!@\$&#>>").toTypedArray()
                    if (parts.size == 3) {
                        fileName = parts[2]
                        // Finishing the send is reported through cancelTransaction with a null
                        // message, which also sets cancelled so the send loop stops.
                        cancelTransaction(null)
                    }
                } else if (msg.startsWith("Cancel File Receive<<!@\$&#>>")) {
                    // Expects the prefix and the name only; a file name that contains the
                    // separator gives more parts, and the message is ignored.
                    if (msg.split("<<!@\$&#>>").toTypedArray().size == 2) {
                        cancelTransaction("Transaction cancelled")
                    }
                } else if (msg.compareTo("Disconnect Server") == 0) {
                    clientSocket?.close()
                    clientSocket = null
                } else {
                    // Any other text counts as a chat message and is reported with the remote
                    // service name as msg_id.
                    Handler(Looper.getMainLooper()).post { listener.notifyMessage(serviceName, msg) }
                }
            }
        }
    }


    /**
     * Used to publish socket service, i.e. show your service to others.
     */
    fun startPublish(serviceName: String, serviceType: String, port: Int) {
        // Unregisters, closes both sockets and stops the server first, so a republish starts
        // without an old peer.
        stopPublish()

        setServerPort(port)

        createRegistrationListener()

        val serviceInfo = NsdServiceInfo()
        serviceInfo.port = port
        serviceInfo.serviceName = serviceName
        serviceInfo.serviceType = formatServiceType(serviceType)
        Log.d(
            "NsdHelper",
            "NSD startPublish serviceInfo: " + formatServiceType(serviceType)
        )
        // From here a non-null registrationListener marks the device as publishing; the server's
        // closed callback reads it to decide whether to stop the server.
        nsdManager.registerService(
            serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener
        )
    }

    /**
     * Used to discover socket services, i.e. discover devices around that has opened
     * a socket for communication.
     */
    fun startDiscovery(
        serviceName: String, serviceType: String, port: Int
    ) {
        stopDiscovery()

        // These two fields let onServiceFound skip this device's own service and let
        // NsdResolveListener drop services on another port.
        this.serviceName = serviceName
        this.port = port
        createDiscoveryListener()
        nsdManager.discoverServices(
            formatServiceType(serviceType), NsdManager.PROTOCOL_DNS_SD, discoveryListener
        )
    }

    /**
     * Used to send message to connected client or server
     */
    fun sendMessage(message: String) {
        // When both sockets exist, the client socket is used.
        if (clientSocket != null) {
            clientSocket?.send(message)
        } else if (serverSocket != null) {
            serverSocket?.send(message)
        }
    }

    /**
     * Used to send file to connected client or server
     */
    fun startFileSend(filepath: String) {
        cancelled = false
        filePath = filepath
        fileName = File(filepath).name
        // sendFile blocks on file reads and sleeps, so it runs in a coroutine off the calling
        // thread.
        GlobalScope.launch {
            sendFile(filepath)
        }
    }

    /**
     *  Used to initialize write file to interal storage
     */
    fun openOutputFile() {
        // Deletes any file in the Nearby folder with the new fileName, so a received file with the
        // same name replaces the old copy.
        closeOutputFile()
        if (fileOutput == null) {
            val folder: String = activity.cacheDir.absolutePath + "/Nearby/"
            val path = File(folder)
            if (!path.exists())
              path.mkdirs()

            // only the last path segment is used so the file stays inside the folder
            val upload = File(folder, File(fileName!!).name)
            if (!upload.exists()) {
                try {
                    upload.createNewFile()
                } catch (e: IOException) {
                    Log.e("MyTag", "Upload file error $e")
                }
            } else {
                Log.e("MyTag", "Upload file exist $folder")
            }
            filePath = upload.absolutePath

            fileOutput = try {
                FileOutputStream(upload)
            } catch (e: Exception) {
                Log.e("MyTag", "We have other problems...$e")
                // Nothing can be written, so the sender is told the receive is cancelled.
                cancelReceive()
                null
            }
        }
    }

    /**
     * 创建 WebSocket 服务端并处理 /websocket/ 上的连接（只接受一个客户端）
     */
    fun initServer() {
        // This single server object is stopped by stopServer and made to listen again by
        // setServerPort.
        server = AsyncHttpServer()
        server!!.setErrorCallback { Log.e("NsdHelper", "An error occurred", it) } // 设置错误的回调
        server?.websocket("/websocket/") { webSocket, _ ->
            if (serverSocket != null) {
                Log.d("NsdHelper", "Server Socket too many connection = $webSocket")
                webSocket.close()
                return@websocket
            }
            serverSocket = webSocket
            webSocket.setClosedCallback {
                Log.d("NsdHelper", "Server Socket closed")
                Handler(Looper.getMainLooper()).post {
                    listener.onClientDisconnected(peerName)
                    // With a non-null message, finishTransaction deletes a partly received file
                    // and reports it with that message.
                    finishTransaction("Client disconnected")
                    // A null registrationListener means the device is not publishing, so the
                    // listening server is no longer needed.
                    if (registrationListener == null) {
                        stopServer()
                    }
                    peerName = ""
                }
                // Cleared at once, not inside the post, so the slot frees before the posted
                // cleanup runs.
                serverSocket = null
            }
            webSocket.setStringCallback { msg ->
                Log.d("NsdHelper", "Server Socket receive string = $msg")
                if (msg.compareTo("Hello Server") == 0) {
                    SystemClock.sleep(50)
                    serverSocket?.send("Welcome Client!")
                } else if (msg.startsWith("Request Connection!")) {
                    // The peer name is the text after the prefix, e.g. "Request
                    // Connection!Kitchen" gives "Kitchen".
                    peerName = msg.replace("Request Connection!", "")
                    SystemClock.sleep(50)
                    serverSocket?.send("Server Accept Connection.")
                    Handler(Looper.getMainLooper()).post { listener.notifyClientJoined(peerName) }
                } else if (msg.startsWith("File Info<<!@\$&#>>")) {
                    cancelled = false
                    val parts = msg.split("<<!@\$&#>>").toTypedArray()
                    if (parts.size == 3) {
                        // Resets the counters for a new transfer; parts[1] is the byte size and
                        // parts[2] the file name sent by sendFile.
                        bytesReceived = 0
                        fileSize = parts[1].toInt()
                        fileName = parts[2]
                        openOutputFile()
                        if (fileName != null) {
                            Handler(Looper.getMainLooper()).post {
                                listener.notifyFileSendProgress(peerName, fileName!!, filePath!!, 0.0)
                            }
                        }
                    }
                } else if (msg.startsWith("File Done<<!@\$&#>>")) {
                    val parts = msg.split("<<!@\$&#>>").toTypedArray()
                    // After a cancel the file is gone, so nothing is reported as received.
                    if (parts.size == 3 && !cancelled) {
                        // A zero-length chunk with opened false closes the stream and keeps the
                        // file; finishTransaction(null) then reports success.
                        writeFileChunk(ByteArray(0), 0, false)
                        finishTransaction(null)
                        SystemClock.sleep(50)
                        // Echoes size and name so the sender's three-part check on "File Received"
                        // passes.
                        serverSocket?.send("File Received<<!@\$&#>>" + parts[1] + "<<!@\$&#>>" + parts[2])
                    }
                } else if (msg.startsWith("Cancel File Send<<!@\$&#>>")) {
                    if (msg.split("<<!@\$&#>>").toTypedArray().size == 2) {
                        // The sender stopped: the partial file is deleted and the listener gets
                        // the cancel message through notifyFileReceived.
                        finishTransaction("Transaction cancelled")
                    }
                } else if (msg.compareTo("Disconnect Client") == 0) {
                    Handler(Looper.getMainLooper()).post {
                        serverSocket?.close()
                        serverSocket = null
                    }
                } else {
                    Handler(Looper.getMainLooper()).post { listener.notifyMessage(peerName, msg) }
                }
            }
            // Binary frames are file chunks; they are written only if File Info has opened an
            // output stream.
            webSocket.setDataCallback { _, bb ->
                if (!cancelled) {
                    val size = bb.remaining()
                    val bytes = bb.getBytes(size)
                    writeFileChunk(bytes, size, true)
                    bytesReceived += size
                    Handler(Looper.getMainLooper()).post {
                        val progress = bytesReceived.toDouble() / fileSize
                        if (fileName != null) {
                            listener.notifyFileSendProgress(peerName, fileName!!, filePath!!, progress)
                        }
                    }
                }
                // The buffer list is recycled whether the chunk was written or dropped.
                bb.recycle()
            }
        }
    }

    fun createDiscoveryListener() {
        discoveryListener = object : DiscoveryListener {
            //  Called as soon as service discovery begins.
            override fun onDiscoveryStarted(regType: String) {
                Log.d("NsdHelper", "NSD Service discovery started")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // A service was found.  Do something with it.
                Log.d(
                    "NsdHelper",
                    "NSD Service discovery success " + serviceInfo.serviceName
                )
                if (serviceInfo.serviceName == serviceName) {
                    Log.d("NsdHelper", "NSD Same machine: $serviceName")
                } else {
                    // A new resolve listener is made for each found service, because NsdManager
                    // does not accept one listener for two resolves at the same time.
                    nsdManager.resolveService(serviceInfo, NsdResolveListener(this@NsdHelper))
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // When the network service is no longer available.
                Log.e("NsdHelper", "NSD service lost" + serviceInfo)
                // Turns each literal "\032" text in the name into a space before the name is
                // reported.
                serviceInfo.serviceName = serviceInfo.serviceName.replace("\\032", " ")

                Handler(Looper.getMainLooper()).post { listener.onServiceLost2(serviceInfo) }

            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i("NsdHelper", "NSD Discovery stopped: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Cleared so that stopDiscovery does not try to stop a discovery that never
                // started.
                discoveryListener = null
                Log.e(
                    "NsdHelper", "NSD Discovery failed: Error code: $errorCode"
                )
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(
                    "NsdHelper", "NSD Discovery failed: Error code: $errorCode"
                )
            }
        }
    }

    fun createRegistrationListener() {
        registrationListener = object : RegistrationListener {
            override fun onServiceRegistered(
                serviceInfo: NsdServiceInfo
            ) {
                Log.d("NsdHelper", "NSD Service registered: $serviceInfo")
                // The name the framework registered can differ from the one requested; it is kept
                // so discovery can skip this device's own service.
                serviceName = serviceInfo.serviceName
                Handler(Looper.getMainLooper()).post { listener.onServiceRegistered2(serviceInfo) }

            }

            override fun onUnregistrationFailed(
                serviceInfo: NsdServiceInfo, errorCode: Int
            ) {
                Log.d("NsdHelper", "NSD Service unregistration failed: $errorCode")
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                Log.d(
                    "NsdHelper",
                    "NSD Service unregistered: " + serviceInfo.serviceName
                )
            }

            override fun onRegistrationFailed(
                serviceInfo: NsdServiceInfo, errorCode: Int
            ) {
                // Cleared so that stopPublish does not unregister a service that was never
                // registered.
                registrationListener = null
                Log.d(
                    "NsdHelper",
                    "NSD Service registration failed: $errorCode"
                )
            }
        }
    }

    /**
     * Used to disconnect the socket from a client
     */
    fun disconnectSockets() {
        Log.d("NsdHelper", "disconnectSocket")
        if (clientSocket != null) {
            // The remote server closes its end when this text arrives; the 50 ms sleep gives the
            // send time before the local close. Both sleeps run even with no sockets, blocking the
            // caller for about 100 ms.
            clientSocket!!.send("Disconnect Client")
        }
        SystemClock.sleep(50)
        if (clientSocket != null) {
            clientSocket!!.close()
        }
        clientSocket = null
        if (serverSocket != null) {
            // Tells the remote client to close its socket, which arrives there as "Disconnect
            // Server".
            serverSocket!!.send("Disconnect Server")
        }
        SystemClock.sleep(50)
        if (serverSocket != null) {
            serverSocket!!.close()
        }
        serverSocket = null
        peerName = ""
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask!!)
            timeoutTask = null
        }
        // Deletes the Nearby copy of fileName if one is set; after a finished receive, fileName
        // has already been cleared by the posted notification.
        closeOutputFile()
        fileName = null
        filePath = null
    }

    /**
     * Used to stop the file transfer and notify the listener that it was cancelled
     */
    fun cancelTransaction(message: String?) {
        // Setting the flag ends the sendFile loop after the current chunk and makes the receive
        // side drop later chunks.
        cancelled = true
        // Read now: a disconnect may clear both before the post runs.
        val name = fileName
        val path = filePath
        if (name != null) {
            Handler(Looper.getMainLooper()).post {
                listener.notifyFileCancelled(name, path, message)
                fileName = null
            }
        }
    }
    fun cancelSend() { //此处只能发送
        // Sender side: the remote receiver deletes its partial file, and the local flag stops
        // sendFile before it sends File Done.
        if (fileName != null) {
            cancelled = true
            if (clientSocket != null) {
                clientSocket!!.send("Cancel File Send<<!@\$&#>>$fileName")
            }
        }
    }

    /**
     * Receiver side: the remote sender stops on the cancel text, and the local partial file is
     * deleted.
     */
    fun cancelReceive() {
        if (fileName != null) {
            cancelled = true
            if (serverSocket != null) {
                serverSocket!!.send("Cancel File Receive<<!@\$&#>>$fileName")
            }
            closeOutputFile()
        }
    }

    /**
     * Used to stop file receiving process and delete the file
     */
    fun closeOutputFile() {
        try {
            if (fileOutput != null) {
                fileOutput!!.close()
            }
        } catch (e: java.lang.Exception) {
        }
        fileOutput = null
        val name = fileName
        if (name != null) {
            val folder: String = activity.cacheDir.absolutePath + "/Nearby/"
            // The file is found by its last path segment, the same way openOutputFile names it.
            File(folder, File(name).name).delete()
        }
    }

    /**
     * Used to finish receiving file and close output stream
     */
    fun finishTransaction(message: String?) {
        // A null message means the receive finished and the file is kept; any message means
        // failure or cancel, and the partial file is deleted.
        if (message != null) {
            closeOutputFile()
        }
        val name = fileName
        val path = filePath
        if (name != null) {
            Handler(Looper.getMainLooper()).post {
                // peerName is passed as msg_id, the same as in the progress notifications.
                listener.notifyFileReceived(peerName, name, path, message)
                fileName = null
            }
        }
    }

    /**
     * Used to write bytes to output file
     */
    fun writeFileChunk(buf: ByteArray?, read: Int, opened: Boolean) {
        try {
            // A positive count writes that many bytes; a zero count with opened false closes the
            // stream; a zero count with opened true does nothing.
            if (read > 0) {
                if (fileOutput != null) {
                    fileOutput!!.write(buf, 0, read)
                }
            } else if (!opened) {
                if (fileOutput != null) {
                    fileOutput!!.close()
                }
                fileOutput = null
            }
        } catch (e: java.lang.Exception) {
            // A failed chunk write cancels the receive: the sender is told, the partial file is
            // deleted and the listener gets the error. Later chunks and File Done are ignored.
            fileOutput = null
            if (opened) {
                cancelReceive()
                finishTransaction("File write failed")
            }
        }
    }

    /**
     * Used to stop publishing socket service, i.e. hide your service from others.
     */
    fun stopPublish() {
        if (registrationListener != null) {
            // After unregistering, the service is no longer published to other devices.
            nsdManager.unregisterService(registrationListener)
            registrationListener = null
        }
        disconnectSockets()
        stopServer()
    }

    /**
     * Used to stop discovering socket service, i.e. not discover any other devices nearby
     * who have opened a socket for communication.
     */
    fun stopDiscovery() {
        if (discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener)
            discoveryListener = null
        }
        disconnectSockets()
    }

    fun stopServer() {
        if (server != null) {
            server!!.stop()
        }
    }

    fun setServerPort(port: Int) {
        if (server != null) {
            // The server accepts WebSocket connections on this port from here on.
            server!!.listen(port)
        }
    }

    // Append service type underscore and tcp in case user forgot
    fun formatServiceType(type: String): String {
        // "chat" and "_chat" both become "_chat._tcp.". "chat._tcp" without the final dot gets only
        // the dot.
        var serviceType = type
        // "_x._tcp." passes unchanged; "x._udp" becomes "_x._udp" and then "_x._udp._tcp.".
        if (!serviceType.startsWith("_")) {
            serviceType = "_$serviceType"
        }
        if (serviceType.endsWith("._tcp")) {
            serviceType = "$serviceType."
        }
        if (!serviceType.endsWith("._tcp.")) {
            serviceType = "$serviceType._tcp."
        }
        return serviceType
    }

    /**
     * Used to send bytes from file to the connected server
     */
    fun sendFile(filepath: String) {
        val file = File(filepath)
        // The size goes into the File Info header and is the divisor for the send progress.
        val filesize = file.length().toInt()
        Handler(Looper.getMainLooper()).post { listener.notifyFileProgress(file.name, filepath, 0.0) }
        if (clientSocket != null) {
            var msg = "File Info<<!@\$&#>>$filesize<<!@\$&#>>${file.name}"
            clientSocket!!.send(msg)
            // File Info goes first because the receiver opens its output stream only on that text;
            // chunks that arrive with no open stream are not written.
            SystemClock.sleep(50)
            // Chunks are at most 32768 bytes: a 100000-byte file goes as 32768, 32768, 32768 and
            // 1696, with progress 0.32768, 0.65536, 0.98304 and 1.0.
            val buffer = ByteArray(32768)
            var totalRead = 0 //总长度
            var bytesRead: Int
            val inputStream: InputStream
            try {
                inputStream = BufferedInputStream(FileInputStream(file))
                do {
                    bytesRead = inputStream.read(buffer, 0, buffer.size)

                    if (bytesRead > 0) {
                        if (clientSocket != null) {
                            clientSocket!!.send(buffer, 0, bytesRead)
                            totalRead += bytesRead
                            val progress = totalRead.toDouble() / filesize
                            Handler(Looper.getMainLooper()).post { listener.notifyFileProgress(file.name, filepath, progress) }
                        } else {
                            cancelTransaction("Server disconnected")
                            inputStream.close()
                            return
                        }
                    }
                    // The loop ends at end of file or on a cancel; a cancel found here comes after
                    // the current chunk has been sent.
                    if (bytesRead == -1 || cancelled) {
                        inputStream.close()
                        SystemClock.sleep(50)
                        if (clientSocket != null) {
                            // No File Done after a cancel, so the receiver does not report the
                            // file as received.
                            if (!cancelled) {
                                msg = "File Done<<!@\$&#>>$filesize<<!@\$&#>>${file.name}"
                                clientSocket!!.send(msg)
                            }
                        } else {
                            cancelTransaction("Server disconnected")
                        }
                        break
                    }
                } while (true)
            } catch (e: IOException) {
                Log.e("NsdHelper", "Error Socket sendFile = $e")
                e.printStackTrace()
                // A read error is reported to the listener in the same way as a lost connection.
                cancelTransaction("Server disconnected")
            }
        } else {
            cancelTransaction("Server disconnected")
        }
    }
}
