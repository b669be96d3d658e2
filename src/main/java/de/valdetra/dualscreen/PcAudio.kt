/*
 * Streams the PC's audio from the host's /api/device/audio endpoint as raw stereo PCM16 and plays
 * it on a streaming AudioTrack. After the stream ends, fails or returns non-200, it reconnects
 * every 1.5 s. start launches a max-priority thread that keeps calling play until stop clears
 * running. stop disconnects the shared conn and interrupts the thread to end a blocked read or
 * sleep.
 */
package de.valdetra.dualscreen

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/** Geräte-Token und PIN als Header, wie der Host sie bei jedem Aufruf erwartet. */
internal fun HttpURLConnection.identify(pin: String, token: String) {
  // Empty values are left out instead of being sent as blank headers.
  if (token.isNotEmpty()) setRequestProperty("x-dualscreen-device", token)
  if (pin.isNotEmpty()) setRequestProperty("x-dualscreen-pin", pin)
}

/** Streamt den PC-Ton über /api/device/audio und spielt ihn über einen
 *  Stream-AudioTrack ab (Stereo PCM16). Der Reconnect-Loop läuft im eigenen Thread. */
class PcAudio(private val base: String, private val pin: () -> String, private val token: () -> String) {
  @Volatile private var thread: Thread? = null
  @Volatile private var running = false
  @Volatile private var conn: HttpURLConnection? = null

  /**
   * Checking the thread as well as running means that after stop() then start(), the old thread
   * sees a different `thread` and ends instead of playing beside the new one.
   */
  private val live get() = running && Thread.currentThread() === thread

  fun start() {
    if (running) return
    running = true
    val t = Thread({
      while (live) {
        try { play() } catch (e: Exception) { Log.i("DSFast", "audio: ${e.message}") }
        // The interrupt from stop() cuts this reconnect pause short.
        if (live) try { Thread.sleep(1500) } catch (_: InterruptedException) {}
      }
    }, "DSAudio")
    t.priority = Thread.MAX_PRIORITY
    // Vor dem Start setzen, damit der Thread sich in `live` sofort wiedererkennt.
    thread = t
    t.start()
  }

  fun stop() {
    running = false
    // With readTimeout 0 a read can wait indefinitely, so disconnecting the stored connection is
    // what unblocks it.
    try { conn?.disconnect() } catch (_: Exception) {}
    thread?.interrupt()
  }

  private fun play() {
    val c = URL("$base/api/device/audio").openConnection() as HttpURLConnection
    c.connectTimeout = 4000; c.readTimeout = 0; c.useCaches = false
    c.identify(pin(), token())
    conn = c
    try {
      if (c.responseCode != 200) { Log.i("DSFast", "audio http ${c.responseCode}"); return }
      // Abtastrate vom Host, sonst 48 kHz.
      val rate = c.getHeaderField("X-Audio-Rate")?.toIntOrNull() ?: 48000
      val fmt = AudioFormat.Builder().setSampleRate(rate)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
      val minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
      val builder = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
        .setAudioFormat(fmt).setBufferSizeInBytes(maxOf(minBuf, rate * 4 / 10))  // mindestens 100 ms (4 B/Frame)
        .setTransferMode(AudioTrack.MODE_STREAM)
      if (Build.VERSION.SDK_INT >= 26) builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
      val track = builder.build()
      // Low latency: start at ~30 ms and grow only on underrun.
      track.bufferSizeInFrames = rate * 3 / 100   // 30 ms Start
      Log.i("DSFast", "audio rate=$rate buffer=${track.bufferSizeInFrames} frames min=${minBuf / 4}")
      val input = c.inputStream
      val buf = ByteArray(8192); var filled = 0; var underruns = 0; var started = false
      try {
        while (live) {
          val n = input.read(buf, filled, buf.size - filled)
          if (n < 0) break
          // Only whole 4-byte stereo frames are written. For example, filled=8195 gives
          // aligned=8192, and the 3 leftover bytes are moved to the buffer start afterwards.
          filled += n; val aligned = filled - filled % 4
          if (aligned > 0) {
            // Whatever the non-blocking write does not take is then written blocking, so no bytes
            // are dropped. Playback starts only once the track already holds audio.
            val w = track.write(buf, 0, aligned, AudioTrack.WRITE_NON_BLOCKING)
            if (!started) { track.play(); started = true }
            if (w in 0 until aligned) track.write(buf, w, aligned - w, AudioTrack.WRITE_BLOCKING)
            // The buffer grows only after more than two new underruns since the last adjustment.
            if (track.underrunCount > underruns + 2) {   // adaptively grow the buffer only when needed
              underruns = track.underrunCount
              track.bufferSizeInFrames = minOf(rate / 10, track.bufferSizeInFrames + rate / 100)
              Log.i("DSFast", "audio buffer=${track.bufferSizeInFrames} frames")
            }
          }
          filled -= aligned
          if (filled > 0) System.arraycopy(buf, aligned, buf, 0, filled)
        }
      } finally {
        try { track.stop() } catch (_: Exception) {}
        track.release()
      }
    } finally {
      // conn is cleared only if it still holds this connection, so a newer one is not lost.
      c.disconnect(); if (conn === c) conn = null
    }
  }
}
