/*
 * Each instance runs one test: build() fixes the listeners and timing, start() picks the server
 * and spawns a worker, and runTest() chains measureDelay, download and upload, each on its own
 * HttpURLConnection. The worker and the main thread share only the volatile stopped flag, which is
 * checked between reads, writes and phases.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obraren.wifi_safe.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Measures the delay, then the download and upload speed against the speed-test server named by
 * the setting (prefs [PREFS], key [KEY_SERVER], default R.string.speed_test_server). The server
 * answers GET /?bytes=N with N bytes and reads and discards a POSTed body. The work runs on its own
 * thread; every listener call is posted to the main thread and dropped once stop() was called.
 */
class SpeedTester private constructor(private val builder: Builder) {

    interface DelayListener {
        fun onDelay(delay: String?)
    }

    interface SpeedListener {
        fun onComplete()
        fun onSpeedUpdate(download: Long, upload: Long)
        fun onSpeedResult(download: Long, upload: Long)
    }

    class Builder {
        internal var delayListener: DelayListener? = null
        internal var speedListener: SpeedListener? = null
        /**
         * Defaults: 10 updates over a 2000 ms phase.
         */
        internal var count = 10
        internal var interval = 2000L

        fun setDelayListener(listener: DelayListener?): Builder = apply { delayListener = listener }

        fun setSpeedListener(listener: SpeedListener?): Builder = apply { speedListener = listener }

        fun setCount(count: Int): Builder = apply { this.count = count }

        fun setInterval(interval: Long): Builder = apply { this.interval = interval }

        fun build(): SpeedTester = SpeedTester(this)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var thread: Thread? = null

    /**
     * Written by stop() on the caller's thread and read by the worker and the main thread, so it
     * must stay volatile.
     */
    @Volatile
    private var stopped = false

    // interval: the longest a download or upload phase runs (ms); count: updates per phase (every interval / count ms).
    private val phaseMs = builder.interval.coerceAtLeast(1L)
    /**
     * With the defaults, 2000 / 10 = 200 ms between updates; a count of 0 counts as 1 (one update
     * at 2000 ms), and a count above the interval gives 0, raised to 1 ms.
     */
    private val sampleMs = (phaseMs / builder.count.coerceAtLeast(1)).coerceAtLeast(1L)

    fun start() {
        // A second call does nothing, even after stop(), since the thread field is never cleared.
        if (thread != null) return
        val context = AppContextProvider.getInstance().getContext()
        val server = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_SERVER, null) ?: context.getString(R.string.speed_test_server)
        // Trimming the trailing slash keeps "$server/?bytes=..." from getting a double slash. As a
        // daemon the worker doesn't hold the process open.
        thread = Thread({ runTest(server.trimEnd('/')) }, "SpeedTester").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        stopped = true
    }

    private fun runTest(server: String) {
        // If the delay can't be measured, both listeners hear of the failure and the speed phases
        // are skipped.
        val delay = try {
            measureDelay(server)
        } catch (e: Exception) {
            post { builder.delayListener?.onDelay(null) }
            post { builder.speedListener?.onSpeedResult(-1L, -1L) }
            return
        }
        post { builder.delayListener?.onDelay(String.format(Locale.US, "%.1f", delay)) }
        try {
            val download = download(server)
            // A stop between phases ends the test without a result.
            if (stopped) return
            val upload = upload(server, download)
            if (stopped) return
            post { builder.speedListener?.onSpeedResult(download, upload) }
            post { builder.speedListener?.onComplete() }
        } catch (e: Exception) {
            // A failure in either phase reports -1, -1, and onComplete is not called.
            post { builder.speedListener?.onSpeedResult(-1L, -1L) }
        }
    }

    /** The shortest of three round trips of an empty GET, in ms. */
    private fun measureDelay(server: String): Double {
        var best = Double.MAX_VALUE
        repeat(3) {
            val begin = System.nanoTime()
            val conn = open("$server/?bytes=0")
            try {
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
            // Nanoseconds to ms; each round trip includes opening the connection.
            best = minOf(best, (System.nanoTime() - begin) / 1e6)
        }
        return best
    }

    private fun download(server: String): Long {
        val conn = open("$server/?bytes=$DOWNLOAD_BYTES")
        val buffer = ByteArray(BUFFER)
        var total = 0L
        val begin = System.nanoTime()
        var nextSample = begin + sampleMs * 1_000_000L
        try {
            conn.inputStream.use { input ->
                while (!stopped && !phaseOver(begin)) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    total += n
                    if (System.nanoTime() >= nextSample) {
                        // Advancing by one step, not from now, keeps updates on the begin + k ×
                        // sampleMs grid.
                        nextSample += sampleMs * 1_000_000L
                        val speed = speed(total, begin)
                        post { builder.speedListener?.onSpeedUpdate(speed, 0L) }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        // The final figure spans the whole phase, not the last step.
        val speed = speed(total, begin)
        post { builder.speedListener?.onSpeedUpdate(speed, 0L) }
        return speed
    }

    private fun upload(server: String, download: Long): Long {
        val conn = open(server + "/")
        conn.requestMethod = "POST"
        conn.doOutput = true
        // The declared body length lets the connection stream the body rather than buffer all of
        // it.
        conn.setFixedLengthStreamingMode(UPLOAD_BYTES)
        val buffer = ByteArray(BUFFER)
        var total = 0L
        val begin = System.nanoTime()
        var nextSample = begin + sampleMs * 1_000_000L
        try {
            conn.outputStream.use { output ->
                while (total < UPLOAD_BYTES && !stopped && !phaseOver(begin)) {
                    // 8 MiB is exactly 128 chunks of 64 KiB, so every write is a full buffer.
                    val n = minOf(BUFFER.toLong(), UPLOAD_BYTES - total).toInt()
                    output.write(buffer, 0, n)
                    total += n
                    if (System.nanoTime() >= nextSample) {
                        nextSample += sampleMs * 1_000_000L
                        val speed = speed(total, begin)
                        post { builder.speedListener?.onSpeedUpdate(download, speed) }
                    }
                }
            }
            // A phase cut short by its time leaves the body unfinished: count what was sent.
            if (total == UPLOAD_BYTES && conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("upload answered " + conn.responseCode)
            }
        } catch (e: IOException) {
            // An error is swallowed only when the body stayed unfinished because of stop() or the
            // time limit; then the bytes sent so far count.
            if (total == UPLOAD_BYTES || !(stopped || phaseOver(begin))) throw e
        } finally {
            conn.disconnect()
        }
        val speed = speed(total, begin)
        post { builder.speedListener?.onSpeedUpdate(download, speed) }
        return speed
    }

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.useCaches = false
        return conn
    }

    /**
     * True once phaseMs ms have passed since begin.
     */
    private fun phaseOver(begin: Long) = System.nanoTime() - begin >= phaseMs * 1_000_000L

    /**
     * Bytes per second: 8388608 bytes in 2 s gives 4194304. The elapsed time is at least 1 ns, so
     * it never divides by zero.
     */
    private fun speed(bytes: Long, begin: Long): Long =
            bytes * 1_000_000_000L / (System.nanoTime() - begin).coerceAtLeast(1L)

    private fun post(action: () -> Unit) {
        // Checked twice: before queuing, and again on the main thread, so actions queued just
        // before stop() are dropped too.
        if (!stopped) mainHandler.post { if (!stopped) action() }
    }

    companion object {
        const val PREFS = "speed_test"
        const val KEY_SERVER = "server"
        /**
         * 16 MiB = 16777216 bytes down, 8 MiB = 8388608 bytes up.
         */
        private const val DOWNLOAD_BYTES = 16L shl 20
        private const val UPLOAD_BYTES = 8L shl 20
        private const val BUFFER = 64 * 1024
        /**
         * Applies to the connect and to each read.
         */
        private const val TIMEOUT_MS = 3000
    }
}
