/*
 * Opens a loopback server socket on a system-chosen port at construction and serves its
 * connections one at a time on a daemon thread. playUrl swaps the source and posts the local
 * address to events on the main thread, so the listener can open it. pause and stop cut the open
 * transfer by closing its socket.
 */
package tv.bririlio.video_player

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

// The local P2P relay: on its own thread it hands each connection on 127.0.0.1 the source's bytes.
class ParomThread {

    private val handler = Handler(Looper.getMainLooper())
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    /**
     * Volatile because callers write these fields and the relay thread reads them.
     */
    @Volatile private var events: Events? = null
    @Volatile private var source: String? = null
    @Volatile private var client: Socket? = null

    init {
        thread(isDaemon = true, name = "ParomThread") {
            // accept blocks between connections, so a new one is served only after the previous
            // relay returns.
            while (true) relay(server.accept())
        }
    }

    fun setEvents(events: Events?) {
        this.events = events
    }

    fun playUrl(url: String) {
        pause()
        source = url
        handler.post { events?.onPlayUrl("http://127.0.0.1:${server.localPort}/stream") }
    }

    // Ends the transfer under way; the source is kept for the next connection.
    fun pause() {
        client?.close()
    }

    fun stop() {
        pause()
        source = null
    }

    private fun relay(socket: Socket) {
        client = socket
        try {
            socket.use {
                val request = it.getInputStream().bufferedReader()
                // Reads header lines until the blank line that ends the request, or until end of
                // stream.
                while (!request.readLine().isNullOrEmpty()) {
                }
                val input = try {
                    URL(source).openStream()
                } catch (e: IOException) {
                    handler.post { events?.onSourceLost() }
                    return
                }
                input.use { bytes ->
                    it.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".toByteArray())
                    bytes.copyTo(it.getOutputStream())
                }
            }
        } catch (e: IOException) {
            // The player went away or pause() closed the connection.
        }
    }

    interface Events {
        fun onPlayUrl(url: String)
        fun onSourceLost()
    }
}
