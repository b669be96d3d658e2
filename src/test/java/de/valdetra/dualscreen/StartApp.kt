package de.valdetra.dualscreen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the real MainActivity under Robolectric, as README says. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  @Test fun run() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Stored before any click, because search() reads the preference when it is pressed.
    a.getSharedPreferences("dualscreen", 0).edit().putString("discovery", System.getProperty("discovery", "127.0.0.1")).commit()
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun click(id: Int) = views(a.window.decorView).first { it is TextView && it.text == a.getString(id) }.performClick()
    System.getProperty("address")?.let { views(a.window.decorView).filterIsInstance<EditText>()[0].setText(it); click(R.string.action_connect) }
    if (System.getProperty("search") == "true") click(R.string.action_search)
    val end = System.currentTimeMillis() + 1000 * (System.getProperty("seconds") ?: "5").toLong()
    // Sleeping lets the network threads work; idle() then runs the callbacks they posted.
    while (System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    val root = a.window.decorView
    for (v in views(root)) if (v.isShown && (v is TextView && v.text.isNotEmpty() || v is FastDisplay)) println(
      if (v is FastDisplay) "[Bild des PCs ${v.videoW}x${v.videoH}]" else "[${v.javaClass.simpleName}] ${(v as TextView).text}")
    // Drawing gives real pixels only because the class runs in native graphics mode.
    val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(png))
    File("target/screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screen: target/screen.png")
    a.finish()
  }
}
