package com.privalia.outputobo.network.tcp

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TcpClient {

    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: BufferedWriter? = null

    // Coroutines
    // Supervisor means if one coroutine fails, others won't crash.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var receiveJob: Job? = null
    private var sendJob: Job? = null

    // Listeners: Thread-safe Map for type -> List<callback>
    private val listeners = ConcurrentHashMap<String, MutableList<(JSONObject) -> Unit>>()

    // Message framing
    private val messageDelimiter = ";EOL;"
    private val buffer = StringBuilder()

    // Outgoing queue, recreated on each connect because disconnect() cancels it
    @Volatile
    private var sendQueue = Channel<JSONObject>(Channel.UNLIMITED)

    // Public check
    fun isConnected(): Boolean {
        // A Java socket still reports isConnected after it is closed, so both checks are needed.
        return socket?.isConnected == true && socket?.isClosed == false
    }

    /**
     * Connect to the TCP server and start the receive/send coroutines.
     */
    suspend fun connect(host: String, port: Int) {
        // Any earlier connection is closed first, so repeated calls never leave two sockets open.
        disconnect()
        sendQueue = Channel(Channel.UNLIMITED)
        withContext(Dispatchers.IO) {
            try {
                socket = Socket(host, port).apply {
                    tcpNoDelay = true
                }
                reader = BufferedReader(InputStreamReader(socket!!.getInputStream()))
                writer = BufferedWriter(OutputStreamWriter(socket!!.getOutputStream()))

                startReceiver()
                startSender()
                Log.d("TcpClient", "Connected to $host:$port")
            } catch (e: Exception) {
                Log.e("TcpClient", "Connection error: ${e.message}", e)
                // The exception is not rethrown; callers learn of a failure only through
                // isConnected().
                disconnect()
            }
        }
    }

    /**
     * Disconnect and clean up all resources
     */
    fun disconnect() {
        try {
            receiveJob?.cancel()
            sendJob?.cancel()
            sendQueue.cancel()
            reader?.close()
            writer?.close()
            socket?.close()
        } catch (e: Exception) {
            Log.e("TcpClient", "Error during disconnect: ${e.message}", e)
        } finally {
            // Clearing the socket makes isConnected() false, which stops the receive loop and
            // makes send() refuse messages.
            socket = null
            buffer.clear()
        }
    }

    // --------------------- RECEIVE HANDLER -----------------------
    // Runs continuously in its own coroutine.
    private fun startReceiver() {
        receiveJob = scope.launch {
            // The reader is captured once, so the loop keeps reading this connection's stream even
            // if the field is replaced later.
            val s = socket
            val r = reader ?: return@launch disconnect()
            try {
                // character buffer
                val buf = CharArray(1024)

                // While the coroutine is active and connected...
                while (isActive && isConnected()) {

                    // Read data
                    val read = r.read(buf)

                    // If read == -1, the server disconnected
                    if (read == -1) break

                    if (read > 0) {

                        // Append received characters to the buffer
                        buffer.append(buf, 0, read)

                        // Process messages inside buffer
                        processBuffer()
                    }
                }

            }
            // Socket closed, e.g. by a manual disconnect
            catch (e: SocketException) {
                Log.w("TcpClient", "Socket closed: ${e.message}")
            }
            // Any other error means a connection problem
            catch (e: Exception) {
                Log.e("TcpClient", "Receiver error: ${e.message}", e)
            }
            finally {
                if (socket === s) disconnect()
            }
        }
    }

    /**
     * Worked example: a buffer of {"type":"a"};EOL;{"ty dispatches the first object and keeps {"ty
     * for the next read, while ;EOL;;EOL; yields two empty frames that are skipped.
     */
    private suspend fun processBuffer() {
        var str = buffer.toString()
        var idx: Int = str.indexOf(messageDelimiter)
        while (idx != -1) {
            // extracting the single command before EOL
            val single = str.substring(0, idx).trim()
            // check command is empty string or not
            if (single.isNotEmpty()) {
                // processing command as json object and sending it to dispatch function
                try { dispatchToListeners(JSONObject(single)) }
                // otherwise, logging error
                catch (e: Exception) {
                    Log.e("TcpClient", "Invalid JSON: $single", e)
                }
            }
            // moving after EOL
            str = str.substring(idx + messageDelimiter.length)
            // find next
            idx = str.indexOf(messageDelimiter)
        }
        // Only the text after the last delimiter is kept, so a message split across reads is
        // completed by the next read.
        buffer.clear()
        buffer.append(str)
    }

    private fun dispatchToListeners(json: JSONObject) {
        val type = json.optString("type", "")
        // Messages without a string "type" field are dropped without a log entry.
        if (type.isEmpty()) return

        // The list is copied first, so a listener can add or remove listeners while dispatch is
        // running.
        listeners[type]?.toList()?.forEach { listener ->
            try { listener(json) }
            catch (e: Exception) {
                Log.e("TcpClient", "Listener error for type=$type: ${e.message}", e)
            }
        }
    }

    // --------------------- SEND HANDLER --------------------------
    private fun startSender() {
        sendJob = scope.launch {
            val s = socket
            try {
                val w = writer ?: return@launch
                for (msg in sendQueue) {
                    w.write(msg.toString() + messageDelimiter)
                    // Flushing after every message, together with tcpNoDelay, sends each message
                    // at once instead of holding it in the buffer.
                    w.flush()
                }
            } catch (e: Exception) {
                Log.e("TcpClient", "Sender error: ${e.message}", e)
                if (socket === s) disconnect()
            }
        }
    }

    fun send(json: JSONObject) {
        if (!isConnected()) {
            Log.w("TcpClient", "Send failed: not connected")
            return
        }
        // With unlimited capacity trySend never waits; it fails only once the queue has been
        // cancelled.
        if (sendQueue.trySend(json).isFailure) {
            Log.w("TcpClient", "Send failed: queue closed")
        }
    }

    // --------------------- LISTENERS -----------------------------
    fun addListener(type: String, listener: (JSONObject) -> Unit) {
        listeners.computeIfAbsent(type) { CopyOnWriteArrayList() }.add(listener)
    }

    fun removeListener(type: String, listener: (JSONObject) -> Unit) {
        // Removal matches by equality, so the same lambda instance that was added must be passed.
        listeners[type]?.remove(listener)
    }
}
