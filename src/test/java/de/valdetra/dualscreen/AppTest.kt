/*
 * Robolectric tests drive MainActivity through its own views, its registered WebView bridge and
 * Android shadows, against a DualScreenHost started on a free port for each test. Networking
 * happens on background threads that post their results to the main looper, so until() polls a
 * condition while draining that looper. end() finishes the activity and stops any host after every
 * test.
 */
package de.valdetra.dualscreen

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.net.*
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.DualScreenHost

/** The jobs of the app, run from the real MainActivity against the host stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
  private var host: DualScreenHost? = null
  /**
   * Built and set up fresh for each test, since JUnit creates a new instance for every test
   * method.
   */
  private val a: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @After fun end() { a.finish(); host?.stop() }

  /**
   * Port 0 lets the system pick a free port, and port() reports the one actually bound.
   */
  private fun host(pin: String? = null, encoder: Boolean = true) =
    DualScreenHost(0, pin, encoder).also { it.start(); host = it }

  /**
   * Fails after 10 s; each round sleeps 20 ms so worker threads can progress, then runs all queued
   * main-looper tasks.
   */
  private fun until(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!what()) {
      assertTrue(System.currentTimeMillis() < end)
      Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
    }
  }

  /**
   * Depth-first list of v and all its descendants; passing a dialog's decor view searches that
   * window instead.
   */
  private fun views(v: View = a.window.decorView): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  private fun shown(text: String) = views().any { it is TextView && it.isShown && it.text.toString() == text }
  private fun click(text: String) = views().first { it is TextView && it.text.toString() == text }.performClick()
  private fun field(v: View = a.window.decorView) = views(v).filterIsInstance<EditText>()[0]
  private fun s(id: Int, vararg args: Any) = a.getString(id, *args)
  private fun connect(port: Int) { field().setText("127.0.0.1:$port"); click(s(R.string.action_connect)) }
  /**
   * A picture counts as shown once the stream has decoded a frame and mask is hidden again.
   */
  private fun picture() = a.fast?.let { it.videoW > 0 && a.mask.visibility == View.GONE } == true
  private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
  private val web get() = views().filterIsInstance<WebView>()[0]
  /**
   * The object MainActivity registered as DualScreen, so tests call the page's bridge directly.
   */
  private val bridge get() = shadowOf(web).getJavascriptInterface("DualScreen") as MainActivity.Bridge

  @Test fun startScreenAndEmptyAddress() {
    for (id in listOf(R.string.title, R.string.address_label, R.string.action_connect, R.string.action_search)) assertTrue(shown(s(id)))
    click(s(R.string.action_connect))
    assertTrue(shown(s(R.string.status_no_address)))
  }

  @Test fun searchListsHostsSortedAndNone() {
    a.getSharedPreferences("dualscreen", Activity.MODE_PRIVATE).edit().putString("discovery", "127.0.0.1").commit()
    DatagramSocket(MainActivity.PORT, InetAddress.getByName("127.0.0.1")).use { ask ->
      Thread {
        val p = DatagramPacket(ByteArray(64), 64); ask.receive(p)
        for (from in listOf("127.0.0.20", "127.0.0.3")) DatagramSocket(0, InetAddress.getByName(from)).use {
          // 21 is the byte length of the answer; its port equals PORT, so no suffix is added.
          it.send(DatagramPacket("DUALSCREEN_HOST 47800".toByteArray(), 21, p.socketAddress))
        }
      }.start()
      click(s(R.string.action_search))
      until { shown(s(R.string.status_found, 2)) }
    }
    assertEquals(listOf("127.0.0.3", "127.0.0.20"), views().filter { it is TextView && it.text.startsWith("127.") }.map { (it as TextView).text.toString() })
    click("127.0.0.3")
    // Clicking a found host fills the field and starts a stream right away.
    assertTrue(field().text.toString() == "127.0.0.3" && a.fast != null)
    // The second search gets no answer, because use has closed the answering socket.
    click(s(R.string.action_search))
    until { shown(s(R.string.status_not_found)) }
  }

  @Test fun connectShowsPictureAndPlaysSound() {
    var bytes = 0
    // Adds up the audio bytes written to any AudioTrack, showing that the host's tone is being
    // played.
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> bytes += data.size }
    connect(host().port())
    until { picture() && bytes > 0 }
    // DualScreenHost sends 720x1280 frames for the extend source.
    assertEquals(720 to 1280, a.fast!!.videoW to a.fast!!.videoH)
    assertTrue(shown(s(R.string.switch_to_mirror)))
  }

  @Test fun refusedEncoderFallsBackToWebPage() {
    // Without an encoder the fast request gets a 503, and the test expects the web page instead of
    // a stream.
    val port = host(encoder = false).port()
    connect(port)
    until { a.webHost.visibility == View.VISIBLE }
    assertNull(a.fast)
    assertEquals("http://127.0.0.1:$port", shadowOf(web).lastLoadedUrl)
  }

  @Test fun pinIsAskedAndSent() {
    connect(host(pin = "4711").port())
    until { dialog()?.isShowing == true }
    assertEquals(s(R.string.pin_title), shadowOf(dialog()).title)
    // The PIN field is searched in the dialog's own window, not the activity's.
    field(dialog()!!.window!!.decorView).setText("4711")
    dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    until { picture() }
  }

  @Test fun chipAndHostSwitchThenStop() {
    connect(host().port())
    until { picture() }
    click(s(R.string.switch_to_mirror))
    // Mirror frames are 1280 wide, so this waits for the new stream rather than a leftover frame
    // of the old one.
    until { picture() && a.fast!!.videoW == 1280 }
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
    assertTrue(shown(s(R.string.switch_to_extend)))
    // A switch record carrying stop must end the stream and show status_ended.
    host!!.send("stop")
    until { shown(s(R.string.status_ended)) }
    assertNull(a.fast)
  }

  @Test fun unreachableHostShowsFailure() {
    // Binding and closing at once yields a port with no listener, so the connect is refused.
    val port = ServerSocket(0).use { it.localPort }
    connect(port)
    val message = s(R.string.fast_unreachable)
    until { shown(s(R.string.status_failed_detail, message)) }
    assertEquals(s(R.string.fast_failed_title), shadowOf(dialog()).title)
  }

  @Test fun webPageShowsSourceAndHostSwitchReturnsToWeb() {
    val origin = "http://127.0.0.1:${host().port()}"
    // fastFallback is set only around connectTo to load the page; bridge.show then starts a stream
    // with direct=false.
    a.fastFallback = true; a.connectTo(origin); a.fastFallback = false
    bridge.show("mirror")
    until { picture() }
    // A stream started from the page shows no switch chip, unlike one started from Connect.
    assertTrue(a.webHost.visibility == View.GONE && !shown(s(R.string.switch_to_extend)))
    host!!.send("extend")
    until { a.webHost.visibility == View.VISIBLE }
    assertNull(a.fast)
  }

  @Test fun mirrorNeedsHostAndPermission() {
    bridge.startMirror()
    assertTrue(shown(s(R.string.mirror_error_no_host)))
    // The origin only needs a host for mirroring; port 9 is not contacted before the permission
    // step.
    a.fastFallback = true; a.connectTo("http://127.0.0.1:9"); a.fastFallback = false
    bridge.startMirror()
    val ask = shadowOf(a).nextStartedActivityForResult
    shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
    assertTrue(shown(s(R.string.mirror_error_denied)))
    bridge.startMirror()
    shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
    until { shown(s(R.string.mirror_error_projection_failed)) }  // MirrorCapture.start ran; Robolectric grants no projection
  }

  @Test fun hostOrderIsNumericByLastSegment() {
    assertEquals(listOf("pc.lan", "10.0.0.1", "10.0.0.3", "10.0.0.20"),
      listOf("10.0.0.20", "10.0.0.3", "pc.lan", "10.0.0.1").sortedWith(HostOrderComparator()))
  }

  @Test fun listenerIgnoresStaleViewAndHidesAssignedMessage() {
    val o = "http://127.0.0.1:9"
    // These listeners hold empty references while a.fast holds another display, and the test
    // expects neither a status text nor a dialog.
    a.fast = FastDisplay(a, o, "extend", { "" }, { "" }, StartFastListener("extend", a, Ref.ObjectRef(), true, o))
    StartFastListener("extend", a, Ref.ObjectRef(), true, o).onState(false, "kaputt")
    assertTrue(!shown(s(R.string.status_failed_detail, "kaputt")) && dialog() == null)
    a.fast = null
    // With no stream and direct=false, the test expects no toast for Bildschirm zugewiesen but a
    // toast for any other message.
    StartFastListener("extend", a, Ref.ObjectRef(), false, o).onState(false, "Bildschirm zugewiesen")
    assertNull(ShadowToast.getLatestToast())
    StartFastListener("extend", a, Ref.ObjectRef(), false, o).onState(false, "Anderer Fehler")
    assertEquals("Anderer Fehler", ShadowToast.getTextOfLatestToast())
  }
}
