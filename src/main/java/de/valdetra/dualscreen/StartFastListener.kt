package de.valdetra.dualscreen

import android.content.pm.ActivityInfo
import android.util.Log
import android.view.View
import android.widget.Toast
import kotlin.jvm.internal.Ref

/** Verdrahtet einen FastDisplay mit den Callbacks von startFast. Reagiert nur, solange
 *  [view] noch der aktive FastDisplay ist. Im Direkt-Pfad (direct=true) führt ein
 *  "nicht verfügbar"/"Encoder"-Fehler zum Fallback auf die normale Verbindung, andere
 *  Fehler werden angezeigt und erklärt; ohne Direkt-Pfad geht es zurück ins Web. */
class StartFastListener(
  private val source: String,
  private val activity: MainActivity,
  private val view: Ref.ObjectRef<FastDisplay>,
  private val direct: Boolean,
  private val origin: String,
) : FastDisplay.Listener {

  override fun onState(running: Boolean, message: String?) {
    Log.i("DSFast", "onState source=$source running=$running message=$message")
    if (activity.fast != view.element) return
    if (running) {
      activity.mask.visibility = View.GONE
      activity.webHost.visibility = View.GONE
      if (direct) activity.showSwitchChip(origin, source)
      if (source != "extend") {
        // Querformat, wenn der Stream breiter als hoch ist.
        val w = activity.fast?.videoW ?: 0; val h = activity.fast?.videoH ?: 0
        if (w > h) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      }
      return
    }
    if (!direct) {
      // Zurück ins Web; Meldungen mit "zugewiesen" werden nicht als Toast gezeigt.
      activity.leaveFastToWeb()
      if (message != null && !message.contains("zugewiesen")) Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
      return
    }
    if (message == null) return
    val refused = message.contains("nicht verfügbar") || message.contains("Encoder")   // Fast-Modus nicht möglich → Fallback auf normale Verbindung
    activity.stopFast(!refused && source == "extend")
    if (refused) {
      activity.fastFallback = true; activity.connectTo(origin); activity.fastFallback = false
    } else {
      activity.showFailure(message); activity.explainFailure(message)
    }
  }

  override fun onPinRequired() {
    if (activity.fast != view.element) return
    if (direct) activity.askPin(origin) else activity.leaveFastToWeb()
  }

  override fun onSwitch(to: String) {
    if (activity.fast != view.element) return
    if (!direct) activity.leaveFastToWeb()
    else if (to == "stop") activity.endFast() else activity.switchFast(origin, to == "mirror")
  }
}
