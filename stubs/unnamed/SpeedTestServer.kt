// Stand-in for the speed-test server SpeedTester measures against: a tiny HTTP/1.1 server on 127.0.0.1.
package unnamed

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * GET /?bytes=N answers N zero bytes (default [defaultBytes]); POST reads and discards its
 * Content-Length bytes and answers 200. One daemon thread per connection, one request per
 * connection. [bytesPerSecond] > 0 throttles both directions (tests use it to keep a test running).
 */
class SpeedTestServer(private val port: Int = 0,
                      private val defaultBytes: Long = 1L shl 20,
                      private val bytesPerSecond: Long = 0L) {

    private var socket: ServerSocket? = null

    /** Starts listening and returns the port. */
    fun start(): Int {
        val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        socket = server
        daemon { while (!server.isClosed) accept(server) }
        return server.localPort
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    private fun accept(server: ServerSocket) {
        try {
            val client = server.accept()
            daemon { serve(client) }
        } catch (e: IOException) {
            // closed by stop()
        }
    }

    private fun serve(client: Socket) = try {
        client.use {
            val input = BufferedInputStream(client.getInputStream())
            val request = readLine(input).split(" ")
            var length = 0L
            while (true) {
                val header = readLine(input)
                if (header.isEmpty()) break
                if (header.startsWith("content-length:", ignoreCase = true)) length = header.substring(15).trim().toLong()
            }
            val out = client.getOutputStream()
            val buffer = ByteArray(16 * 1024)
            if (request[0] == "POST") {
                while (length > 0) {
                    val n = input.read(buffer, 0, minOf(length, buffer.size.toLong()).toInt())
                    if (n < 0) return@use
                    length -= n
                    throttle(n)
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            } else {
                var left = Regex("[?&]bytes=(\\d+)").find(request.getOrElse(1) { "" })?.groupValues?.get(1)?.toLong() ?: defaultBytes
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: $left\r\n" +
                        "Connection: close\r\n\r\n").toByteArray())
                while (left > 0) {
                    val n = minOf(left, buffer.size.toLong()).toInt()
                    out.write(buffer, 0, n)
                    left -= n
                    throttle(n)
                }
            }
            out.flush()
        }
    } catch (e: IOException) {
        // the client went away
    }

    private fun throttle(bytes: Int) {
        if (bytesPerSecond > 0) Thread.sleep(bytes * 1000L / bytesPerSecond)
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun daemon(block: () -> Unit) = Thread(block, "SpeedTestServer").apply { isDaemon = true }.start()
}
