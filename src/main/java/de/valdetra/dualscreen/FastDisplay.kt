/*
 * Opens the host's fast stream on a background thread, turns each decoded picture record into the
 * current Bitmap and draws it centred and letterboxed on a black view. start() spawns the reader
 * thread, whose read() returns either an error text for the listener or null. stop() clears
 * running and disconnects the connection shared through conn, which ends a read that is blocked
 * waiting for data. Listener calls pass through post(), which drops them if stop() has run by the
 * time they reach the main thread.
 */
package de.valdetra.dualscreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import java.io.DataInputStream
import java.io.EOFException
import java.net.HttpURLConnection
import java.net.URL

/** Zeigt den Bildstrom des PCs (/api/device/fast) vollflächig. Der Strom besteht aus
 *  Datensätzen: 1 Byte Art, 4 Byte Länge (Big Endian), Nutzdaten. 'F' = JPEG-Bild,
 *  'S' = Wechselziel, 'E' = Fehlertext. Callbacks kommen auf dem Main-Thread. */
class FastDisplay(
  context: Context,
  private val base: String,
  private val source: String,
  private val pin: () -> String,
  private val token: () -> String,
  private val listener: Listener,
) : View(context) {
  interface Listener {
    fun onState(running: Boolean, message: String?)
    fun onPinRequired()
    fun onSwitch(to: String)
  }

  /**
   * Size of the last decoded frame, 0 until the first one arrives; written on the reader thread
   * and read by other threads.
   */
  @Volatile var videoW = 0
  @Volatile var videoH = 0
  @Volatile private var frame: Bitmap? = null
  @Volatile private var running = false
  @Volatile private var thread: Thread? = null
  @Volatile private var conn: HttpURLConnection? = null
  private val main = Handler(Looper.getMainLooper())
  private val dst = Rect()

  fun start() {
    // A start() while already running is ignored.
    if (running) return
    running = true
    val t = Thread({
      // Any exception from read(), such as a refused connect or a record cut off mid-payload,
      // becomes the generic unreachable text.
      val error = try { read() } catch (e: Exception) {
        Log.i("DSFast", "fast: ${e.message}"); context.getString(R.string.fast_unreachable)
      }
      if (error != null) post { listener.onState(false, error) }
    }, "DSFast")
    thread = t
    t.start()
  }

  fun stop() {
    running = false
    // The running flag is only checked between records and readTimeout is 0, so closing the
    // connection is what frees a reader blocked inside a record.
    try { conn?.disconnect() } catch (_: Exception) {}
    thread?.interrupt()
  }

  /**
   * Callbacks queued before stop() are discarded when they reach the main thread.
   */
  private fun post(call: () -> Unit) { main.post { if (running) call() } }

  /** Liest den Strom bis zum Ende; liefert den Fehler, null wenn nichts mehr zu melden ist. */
  private fun read(): String? {
    val c = URL("$base/api/device/fast?source=$source").openConnection() as HttpURLConnection
    // readTimeout 0 means no read timeout, so an open but idle stream blocks until stop()
    // disconnects it.
    c.connectTimeout = 4000; c.readTimeout = 0; c.useCaches = false
    c.identify(pin(), token())
    conn = c
    try {
      val code = c.responseCode
      // Returning null keeps start() from also reporting an error after the PIN request.
      if (code == 401) { post { listener.onPinRequired() }; return null }
      if (code != 200) {
        // The host's error body becomes the message; an empty or absent body falls back to
        // fast_unreachable.
        val text = c.errorStream?.use { String(it.readBytes()).trim() }.orEmpty()
        return text.ifEmpty { context.getString(R.string.fast_unreachable) }
      }
      val input = DataInputStream(c.inputStream)
      var pictures = 0
      while (running) {
        // End of stream between records ends the loop normally; an end inside a record throws from
        // readInt or readFully instead.
        val kind = try { input.readUnsignedByte() } catch (_: EOFException) { break }
        // Reads exactly the announced number of bytes, blocking until all of them have arrived.
        val payload = ByteArray(input.readInt()).also { input.readFully(it) }
        when (kind.toChar()) {
          'F' -> BitmapFactory.decodeByteArray(payload, 0, payload.size)?.let { bmp ->
            videoW = bmp.width; videoH = bmp.height; frame = bmp
            // Schedules onDraw from the reader thread, which then picks up frame.
            postInvalidate()
            // Only the first decoded frame of a stream triggers onState(true); JPEGs that fail to
            // decode are not counted.
            if (pictures++ == 0) post { listener.onState(true, null) }
          }
          'S' -> String(payload).let { to -> post { listener.onSwitch(to) } }
          'E' -> return String(payload)
        }
      }
      // Reached when running turns false or the stream ends cleanly: no decoded frame gives
      // fast_no_picture, otherwise fast_unreachable.
      return context.getString(if (pictures == 0) R.string.fast_no_picture else R.string.fast_unreachable)
    } finally {
      // conn is cleared only if it still holds this connection, so a connection stored by a later
      // read() is left in place.
      c.disconnect(); if (conn === c) conn = null
    }
  }

  override fun onDraw(canvas: Canvas) {
    canvas.drawColor(Color.BLACK)
    val bmp = frame ?: return
    // Seitenverhältnis halten, zentriert einpassen.
    val scale = minOf(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
    // Example: a 720x1280 frame in a 1920x1080 view gives scale 1080/1280 = 0.84375, w 607, h
    // 1080, so dst runs from x 656 to 1263 with black bars on both sides.
    val w = (bmp.width * scale).toInt(); val h = (bmp.height * scale).toInt()
    dst.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
    canvas.drawBitmap(bmp, null, dst, null)
  }
}
