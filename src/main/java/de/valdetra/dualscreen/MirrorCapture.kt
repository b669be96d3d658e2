package de.valdetra.dualscreen

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Captures the whole phone display through MediaProjection and sends it to the host as
 * a sequence of JPEG frames over HTTP POST. [pin] is sent in the X-DualScreen-Pin header.
 *
 * [start] stops any previous capture first; a failed start publishes an error through
 * [Listener] and leaves nothing running.
 */
class MirrorCapture(
    private val context: Context,
    private val listener: Listener,
) {
  /** Mirror lifecycle events. */
  interface Listener {
    /** The mirror is [active] or not; [error] is set on failure and null otherwise. */
    fun onMirrorState(active: Boolean, error: String?)
  }

  private val running = AtomicBoolean(false)
  private val stopping = AtomicBoolean(false)
  private val callbackHandler = Handler(Looper.getMainLooper())

  @Volatile private var projection: MediaProjection? = null
  @Volatile private var display: VirtualDisplay? = null
  @Volatile private var reader: ImageReader? = null
  @Volatile private var worker: Thread? = null

  // Last published (active, error), to deliver state only on change.
  private val lastState = AtomicReference<String?>(null)

  /** Starts mirroring. MUST be called with the resultCode/resultData from the
   *  onActivityResult of a completed [MediaProjectionManager.createScreenCaptureIntent]. */
  fun start(resultCode: Int, resultData: Intent, host: String, port: Int, pin: String) {
    stop()
    stopping.set(false)
    lastState.set(null)

    try {
      val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                as? MediaProjectionManager
      if (manager == null) {
        report(false, context.getString(R.string.mirror_error_no_projection))
        return
      }

      val granted = manager.getMediaProjection(resultCode, resultData)
      if (granted == null) {
        report(false, context.getString(R.string.mirror_error_projection_failed))
        return
      }
      projection = granted
      try {
        granted.registerCallback(callbackFor(granted), callbackHandler)
      } catch (_: Exception) {
        // Registration failures are ignored; capture continues without the callback.
      }

      val (width, height) = screenSize()
      val imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, MAX_IMAGES)
      reader = imageReader

      val densityDpi = context.resources.displayMetrics.densityDpi
      display = granted.createVirtualDisplay(
        VIRTUAL_DISPLAY_NAME,
        width,
        height,
        densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        imageReader.surface,
        null,
        null,
      )

      running.set(true)
      worker = Thread({ captureLoop(host, port, pin) }, "dualscreen-mirror")
      worker?.start()
      report(true, null)
    } catch (_: Exception) {
      running.set(false)
      releaseAll()
      report(false, context.getString(R.string.mirror_error_start_failed))
    }
  }

  /** Stops capture and releases the virtual display, reader and projection. Safe without start. */
  fun stop() {
    stopping.set(true)
    running.set(false)
    try {
      worker?.interrupt()
    } catch (_: Exception) {
      // Already stopped is fine.
    }
    worker = null
    releaseAll()
  }

  /** Streams frames until [running] clears: one upload, then wait until the next frame slot. */
  private fun captureLoop(host: String, port: Int, pin: String) {
    var nextFrameAt = 0L
    while (running.get() && worker === Thread.currentThread()) {
      val now = System.currentTimeMillis()
      if (now < nextFrameAt) {
        // Wait for the next frame slot; an interrupt from stop() ends the loop.
        if (!waitFor(nextFrameAt - now)) return
        continue
      }
      nextFrameAt = now + FRAME_INTERVAL_MS

      val image = acquireImage()
      if (image == null) {
        if (!waitFor(EMPTY_WAIT_MS)) return   // No surface content; retry without busy-spinning.
        continue
      }

      try {
        val jpeg = encode(image)
        if (jpeg != null && jpeg.isNotEmpty()) {
          if (upload(host, port, pin, jpeg)) {
            report(true, null)
          } else {
            report(false, context.getString(R.string.mirror_error_unreachable))
            if (!waitFor(ERROR_WAIT_MS)) return   // Rate transport retries to avoid a tight loop.
          }
        }
      } catch (_: Exception) {
        // A single broken frame must not kill the stream; the next frame recovers it.
      } finally {
        try {
          image.close()   // ALWAYS release the slot, or the ImageReader stalls after two frames.
        } catch (_: Exception) {
          // Closing an already-closed image is a no-op.
        }
      }
    }
  }

  private fun acquireImage(): Image? {
    val imageReader = reader ?: return null
    return try {
      imageReader.acquireLatestImage()
    } catch (_: Exception) {
      null
    }
  }

  /** Converts the RGBA plane into a downscaled JPEG, freeing bitmaps right after use. */
  private fun encode(image: Image): ByteArray? {
    val width = image.width
    val height = image.height
    if (width <= 0 || height <= 0) return null

    val plane = image.planes[0]
    val pixelStride = plane.pixelStride
    val rowStride = plane.rowStride
    val buffer = plane.buffer

    val pixels = IntArray(width * height)
    val row = ByteArray(rowStride)
    for (y in 0 until height) {
      buffer.position(y * rowStride)
      val available = minOf(rowStride, buffer.remaining())
      buffer.get(row, 0, available)
      if (available < rowStride) {
        // Zero-fill a short row instead of reading stale bytes from the previous one.
        row.fill(0, available, rowStride)
      }
      for (x in 0 until width) {
        val o = x * pixelStride
        val red = row[o].toInt() and 0xff
        val green = row[o + 1].toInt() and 0xff
        val blue = row[o + 2].toInt() and 0xff
        val alpha = row[o + 3].toInt() and 0xff
        pixels[y * width + x] = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
      }
    }

    var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

    // Downscale to at most TARGET_WIDTH, keeping the aspect ratio.
    val targetWidth = minOf(TARGET_WIDTH, width)
    val targetHeight = maxOf(1, (height.toLong() * targetWidth / maxOf(1, width)).toInt())
    if (targetWidth != width) {
      val scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
      bitmap.recycle()
      bitmap = scaled
    }

    val stream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
    bitmap.recycle()
    return stream.toByteArray()
  }

  /** Posts one JPEG frame; returns true only on a 2xx response. */
  private fun upload(host: String, port: Int, pin: String, jpeg: ByteArray): Boolean {
    var connection: HttpURLConnection? = null
    return try {
      connection = URL("http://$host:$port$FRAME_PATH").openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.useCaches = false
      connection.connectTimeout = UPLOAD_TIMEOUT_MS
      connection.readTimeout = UPLOAD_TIMEOUT_MS
      connection.setRequestProperty("X-DualScreen-Pin", pin)
      connection.setRequestProperty("Content-Type", "image/jpeg")
      // One frame per connection, without keep-alive.
      connection.setRequestProperty("Connection", "close")
      connection.setFixedLengthStreamingMode(jpeg.size)
      connection.outputStream.use { it.write(jpeg) }
      connection.responseCode in 200..299
    } catch (_: Exception) {
      false
    } finally {
      try {
        connection?.disconnect()
      } catch (_: Exception) {
        // Nothing to release beyond that.
      }
    }
  }

  /** Sleeps on the capture thread; returns false when interrupted so the loop exits promptly. */
  private fun waitFor(ms: Long): Boolean {
    return try {
      Thread.sleep(maxOf(1L, ms))
      true
    } catch (_: InterruptedException) {
      false
    }
  }

  /** Publishes (active, error) only when the state changed. */
  private fun report(active: Boolean, error: String?) {
    val key = (if (active) "1|" else "0|") + (error ?: "")
    if (lastState.getAndSet(key) == key) return
    listener.onMirrorState(active, error)
  }

  private fun releaseAll(withProjection: Boolean = true) {
    try {
      display?.release()
    } catch (_: Exception) {
      // Releasing an already released display is safe to ignore.
    }
    display = null
    try {
      reader?.close()
    } catch (_: Exception) {
      // Extra close is harmless.
    }
    reader = null
    if (withProjection) {
      try {
        projection?.stop()
      } catch (_: Exception) {
        // Nothing to release beyond the token itself.
      }
    }
    projection = null
  }

  /** Full physical display size, falling back to the resource metrics and then to fixed defaults. */
  private fun screenSize(): Pair<Int, Int> {
    var width = 0
    var height = 0
    try {
      val metrics = DisplayMetrics()
      @Suppress("DEPRECATION")
      val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
      @Suppress("DEPRECATION")
      windowManager?.defaultDisplay?.getRealMetrics(metrics)
      width = metrics.widthPixels
      height = metrics.heightPixels
    } catch (_: Exception) {
      // Fall back to the resource display metrics below.
    }
    if (width <= 0 || height <= 0) {
      val metrics = context.resources.displayMetrics
      width = metrics.widthPixels
      height = metrics.heightPixels
    }
    if (height <= 0) height = FALLBACK_HEIGHT
    if (width <= 0) width = FALLBACK_WIDTH
    return width to height
  }

  /** Maps a projection revocation to one user-facing error without entering the start-failure path. */
  private fun callbackFor(source: MediaProjection): MediaProjection.Callback {
    return object : MediaProjection.Callback() {
      override fun onStop() {
        // Ignore callbacks caused by stop() and stale callbacks from a replaced projection token.
        if (stopping.get()) return
        if (projection !== source) return
        running.set(false)
        releaseAll(withProjection = false)
        listener.onMirrorState(false, context.getString(R.string.mirror_error_stopped))
      }
    }
  }

  companion object {
    private const val FRAME_PATH = "/api/mirror/frame"
    private const val TARGET_WIDTH = 540
    private const val JPEG_QUALITY = 65
    private const val FRAME_INTERVAL_MS = 110L
    private const val EMPTY_WAIT_MS = 20L
    private const val ERROR_WAIT_MS = 700L
    private const val UPLOAD_TIMEOUT_MS = 3000
    private const val MAX_IMAGES = 2
    private const val VIRTUAL_DISPLAY_NAME = "dualscreen-mirror"
    private const val FALLBACK_WIDTH = 1080
    private const val FALLBACK_HEIGHT = 1920
  }
}
