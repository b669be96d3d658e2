/*
 * Builds the whole UI in code as stacked FrameLayout children: the scrolling start form at the
 * bottom, webHost with the WebView above it, then mask, then the switch chip on top; each
 * FastDisplay is inserted directly below mask. connect() and the host buttons from search() lead
 * to connectTo(), which starts a FastDisplay for the extend source unless fastFallback is set, in
 * which case the host page loads in the WebView. The page drives the activity through Bridge.
 * stopFast() is the shared teardown used by switching, ending, the PIN prompt, Back and onDestroy,
 * and pin() and token() read the stored values on every call.
 */
package de.valdetra.dualscreen

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import kotlin.jvm.internal.Ref

/** Startbildschirm (Adresse, Verbinden, Suche), Vollbild-Anzeige des PCs über [FastDisplay],
 *  die Webseite des PCs in [webHost] und das Spiegeln des Handys über [MirrorCapture]. */
class MainActivity : Activity(), MirrorCapture.Listener {
  /**
   * Non-null from startFast until stopFast; Back and the tests use it to tell whether a stream is
   * active.
   */
  var fast: FastDisplay? = null
  /**
   * When true, connectTo skips the stream and loads the host page in the WebView.
   */
  var fastFallback = false
  /**
   * Black cover made visible over each new FastDisplay in startFast and hidden in stopFast.
   */
  lateinit var mask: View
  lateinit var webHost: View

  private val prefs by lazy { getSharedPreferences("dualscreen", MODE_PRIVATE) }
  private val mirror by lazy { MirrorCapture(this, this) }
  private lateinit var root: FrameLayout
  private lateinit var status: TextView
  private lateinit var address: EditText
  private lateinit var search: Button
  private lateinit var hosts: LinearLayout
  private lateinit var web: WebView
  private lateinit var chip: Button
  private var audio: PcAudio? = null
  private var origin: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val start = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 64, 48, 0) }
    for (id in intArrayOf(R.string.title, R.string.subtitle, R.string.address_label)) start.addView(TextView(this).apply { setText(id) })
    address = EditText(this).apply { setHint(R.string.address_hint); isSingleLine = true }
    search = Button(this).apply { setText(R.string.action_search); setOnClickListener { search() } }
    status = TextView(this)
    hosts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val connect = Button(this).apply { setText(R.string.action_connect); setOnClickListener { connect() } }
    for (v in listOf(address, connect, search, status, hosts)) start.addView(v)

    web = WebView(this)
    web.settings.javaScriptEnabled = true
    // Exposes Bridge to page JavaScript as the global DualScreen, so the host page can call show,
    // startMirror and stopMirror.
    web.addJavascriptInterface(Bridge(), "DualScreen")
    web.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String) { status.setText(R.string.status_connected) }
      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failed images or scripts are ignored; only a failed main page hides the web layer and
        // reports the error.
        if (!request.isForMainFrame) return
        webHost.visibility = View.GONE
        showFailure(error.description.toString())
      }
    }
    webHost = FrameLayout(this).apply { addView(web, MATCH_PARENT, MATCH_PARENT); visibility = View.GONE }
    mask = View(this).apply { setBackgroundColor(Color.BLACK); visibility = View.GONE }
    chip = Button(this).apply { visibility = View.GONE }

    root = FrameLayout(this)
    // Later children draw on top, so the chip lies above mask, mask above the web layer, and that
    // above the start form.
    root.addView(ScrollView(this).apply { addView(start) }, MATCH_PARENT, MATCH_PARENT)
    root.addView(webHost, MATCH_PARENT, MATCH_PARENT)
    root.addView(mask, MATCH_PARENT, MATCH_PARENT)
    root.addView(chip, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
    setContentView(root)
  }

  /**
   * A missing PIN reads as an empty string.
   */
  private fun pin() = prefs.getString("pin", "")!!

  /**
   * A random UUID is created and stored on first use, so later calls return the same token.
   */
  private fun token() = prefs.getString("token", null)
    ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }

  private fun connect() {
    val a = address.text.toString().trim()
    if (a.isEmpty()) { status.setText(R.string.status_no_address); return }
    connectTo("http://" + a + if (':' in a) "" else ":$PORT")
  }

  fun connectTo(origin: String) {
    this.origin = origin
    status.setText(R.string.status_connecting)
    // Streaming is the default; the host page loads only when fastFallback is set.
    if (!fastFallback) { startFast(origin, "extend", true); return }
    web.loadUrl(origin)
    webHost.visibility = View.VISIBLE
  }

  fun startFast(origin: String, source: String, direct: Boolean) {
    this.origin = origin
    // The listener gets a reference that is filled in right after construction, because the
    // FastDisplay needs the listener in its constructor.
    val ref = Ref.ObjectRef<FastDisplay>()
    val f = FastDisplay(this, origin, source, ::pin, ::token, StartFastListener(source, this, ref, direct, origin))
    ref.element = f
    fast = f
    // Inserting at mask's index puts the display directly beneath mask, so the black cover hides
    // it.
    root.addView(f, root.indexOfChild(mask), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    mask.visibility = View.VISIBLE
    // A PcAudio for the same origin is started alongside every picture stream.
    audio = PcAudio(origin, ::pin, ::token).also { it.start() }
    f.start()
  }

  fun stopFast(release: Boolean) {
    // let yields Unit here, so had is true exactly when a display existed; it is stopped before it
    // leaves the view tree.
    val had = fast?.let { it.stop(); root.removeView(it) } != null
    fast = null
    audio?.stop()
    audio = null
    chip.visibility = View.GONE
    mask.visibility = View.GONE
    // Clears any orientation request made while streaming.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    val o = origin ?: return
    // The release request is sent only when asked for and a stream actually ran; it runs on its
    // own thread because network calls may not run on the main thread, and any failure is ignored.
    if (release && had) Thread({
      try {
        val c = URL("$o/api/device/fast/stop").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.connectTimeout = 4000; c.readTimeout = 4000
        c.identify(pin(), token())
        // Reading responseCode sends the request and waits for the reply; its value is unused.
        c.responseCode; c.disconnect()
      } catch (_: Exception) {}
    }, "DSRelease").start()
  }

  fun showSwitchChip(origin: String, source: String) {
    // The chip offers the other source: while mirroring it switches to extend, otherwise to
    // mirror.
    val mirrored = source == "mirror"
    chip.setText(if (mirrored) R.string.switch_to_extend else R.string.switch_to_mirror)
    chip.setOnClickListener { switchFast(origin, !mirrored) }
    chip.visibility = View.VISIBLE
  }

  fun switchFast(origin: String, mirror: Boolean) {
    // No release request, because a new stream follows at once.
    stopFast(false)
    startFast(origin, if (mirror) "mirror" else "extend", true)
  }

  fun endFast() {
    stopFast(false)
    webHost.visibility = View.GONE
    status.setText(R.string.status_ended)
  }

  fun leaveFastToWeb() {
    stopFast(false)
    // The page is loaded only if the WebView has never loaded a URL, so a page already shown is
    // kept.
    if (web.url == null) origin?.let { web.loadUrl(it) }
    webHost.visibility = View.VISIBLE
  }

  fun askPin(origin: String) {
    // The stream is torn down first; a non-empty PIN is saved and the connection restarts through
    // connectTo, while Cancel or an empty entry leaves nothing running.
    stopFast(false)
    val field = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER }
    AlertDialog.Builder(this).setTitle(R.string.pin_title).setMessage(R.string.pin_text).setView(field)
      .setPositiveButton(android.R.string.ok) { _, _ ->
        val p = field.text.toString().trim()
        if (p.isNotEmpty()) { prefs.edit().putString("pin", p).apply(); connectTo(origin) }
      }
      .setNegativeButton(android.R.string.cancel, null).show()
  }

  fun showFailure(message: String) { status.text = getString(R.string.status_failed_detail, message) }

  fun explainFailure(message: String) {
    AlertDialog.Builder(this).setTitle(R.string.fast_failed_title).setMessage(message)
      .setPositiveButton(android.R.string.ok, null).show()
  }

  private fun search() {
    search.isEnabled = false
    search.setText(R.string.action_searching)
    status.setText(R.string.status_searching)
    hosts.removeAllViews()
    val target = prefs.getString("discovery", "255.255.255.255")!!
    Thread({
      // null marks a socket failure, which differs from an empty list, where no host answered.
      val found = try { discover(target) } catch (_: Exception) { null }
      runOnUiThread {
        search.isEnabled = true
        search.setText(R.string.action_search)
        when {
          found == null -> status.setText(R.string.status_broadcast_failed)
          found.isEmpty() -> status.setText(R.string.status_not_found)
          else -> {
            status.text = getString(R.string.status_found, found.size)
            for (h in found) hosts.addView(Button(this).apply {
              text = h
              // Reuses connect(), so the default-port rule also applies to found hosts.
              setOnClickListener { address.setText(h); connect() }
            })
          }
        }
      }
    }, "DSSearch").start()
  }

  /**
   * Sends one DISCOVER datagram, then collects answers until SEARCH_MS has passed since the start.
   */
  private fun discover(target: String): List<String> = DatagramSocket().use { s ->
    s.broadcast = true
    val ask = DISCOVER.toByteArray()
    s.send(DatagramPacket(ask, ask.size, InetAddress.getByName(target), PORT))
    val found = LinkedHashSet<String>()
    val buf = ByteArray(256)
    val end = System.currentTimeMillis() + SEARCH_MS
    while (true) {
      // The timeout is the time left but at least 1 ms, because 0 would wait forever; with 400 ms
      // left it is 400, and once the deadline has passed the next receive times out after 1 ms.
      s.soTimeout = maxOf(1L, end - System.currentTimeMillis()).toInt()
      val p = DatagramPacket(buf, buf.size)
      try { s.receive(p) } catch (_: SocketTimeoutException) { break }
      val answer = String(p.data, 0, p.length).trim()
      // Datagrams that do not start with ANSWER are skipped.
      if (!answer.startsWith(ANSWER)) continue
      val port = answer.removePrefix(ANSWER).trim().toIntOrNull()
      found += p.address.hostAddress + if (port == null || port == PORT) "" else ":$port"
    }
    found.sortedWith(HostOrderComparator())
  }

  /**
   * JavaScript interface calls run on a WebView thread, not the main thread, so every method hands
   * its work to the UI thread.
   */
  inner class Bridge {
    /**
     * Streams started from the page pass direct=false; nothing happens before an origin is set.
     */
    @JavascriptInterface fun show(source: String) = runOnUiThread { origin?.let { startFast(it, source, false) } }
    @JavascriptInterface fun startMirror() = runOnUiThread { askMirror() }
    @JavascriptInterface fun stopMirror() = runOnUiThread { mirror.stop() }
  }

  private fun askMirror() {
    if (origin == null) { mirrorMessage(getString(R.string.mirror_error_no_host)); return }
    val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    // The user's answer arrives in onActivityResult under MIRROR_REQUEST.
    startActivityForResult(manager.createScreenCaptureIntent(), MIRROR_REQUEST)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != MIRROR_REQUEST) return
    // Host and port come from origin: with no explicit port uri.port is -1 and PORT is used, and a
    // missing origin parses to no host and is treated as denied.
    val uri = Uri.parse(origin ?: "")
    if (resultCode == RESULT_OK && data != null && uri.host != null) {
      mirror.start(resultCode, data, uri.host!!, if (uri.port > 0) uri.port else PORT, pin())
    } else mirrorMessage(getString(R.string.mirror_error_denied))
  }

  override fun onMirrorState(active: Boolean, error: String?) = runOnUiThread {
    if (error != null) mirrorMessage(error) else if (active) status.setText(R.string.status_working)
  }

  private fun mirrorMessage(text: String) {
    status.text = text
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
  }

  @Deprecated("Zurück-Taste")
  override fun onBackPressed() {
    // Back leaves the activity only when neither a stream nor the page is showing; otherwise it
    // closes them, releases the host display and returns to the start form.
    if (fast == null && webHost.visibility != View.VISIBLE) { super.onBackPressed(); return }
    stopFast(true)
    webHost.visibility = View.GONE
  }

  override fun onDestroy() {
    // Also sends the release request if a stream was running.
    stopFast(true)
    mirror.stop()
    super.onDestroy()
  }

  companion object {
    /** HTTP- und UDP-Port des Hosts. */
    const val PORT = 47800
    /** Suchanfrage und Antwort ("DUALSCREEN_HOST <http-port>") der UDP-Suche. */
    const val DISCOVER = "DUALSCREEN_DISCOVER"
    const val ANSWER = "DUALSCREEN_HOST"
    private const val SEARCH_MS = 1500L
    private const val MIRROR_REQUEST = 7
  }
}
