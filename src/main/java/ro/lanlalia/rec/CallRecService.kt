package ro.lanlalia.rec

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class CallRecService : AccessibilityService() {

  private val main = Handler(Looper.getMainLooper())
  private val loudness = java.util.concurrent.Executors.newSingleThreadExecutor()
  private var state = TelephonyManager.EXTRA_STATE_IDLE
  private var incoming = false
  private var recorder: MediaRecorder? = null
  private var number: String? = null
  private var file: File? = null
  private var meta = JSONObject()
  private var ampSum = 0L
  private var ampN = 0
  private var ampMax = 0
  private var registered = false

  private val ampTick = object : Runnable {
    private val chunk = mutableListOf<Int>()
    override fun run() {
      val r = recorder ?: return
      val amp = try { r.maxAmplitude } catch (e: Exception) { 0 }
      ampSum += amp
      ampN++
      if (amp > ampMax) ampMax = amp
      chunk.add(amp)
      if (chunk.size >= 4) {
        Store.log(this@CallRecService, "nivel " + chunk.joinToString(" ") +
            if (speakerOn()) " (difuzor)" else "")
        chunk.clear()
      }
      main.postDelayed(this, 500)
    }
  }

  private fun audioState(): String {
    val rpi = android.app.ActivityManager.RunningAppProcessInfo()
    android.app.ActivityManager.getMyMemoryState(rpi)
    val am = getSystemService(android.media.AudioManager::class.java)
    val pm = getSystemService(android.os.PowerManager::class.java)
    return "importanta " + rpi.importance +
        ", mod audio " + am.mode +
        ", mic mut " + am.isMicrophoneMute +
        ", ecran " + if (pm.isInteractive) "pornit" else "oprit"
  }

  private fun speakerOn(): Boolean {
    val am = getSystemService(android.media.AudioManager::class.java)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val d = am.communicationDevice ?: return false
      d.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    } else {
      am.isSpeakerphoneOn
    }
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
  override fun onInterrupt() {}

  override fun onServiceConnected() {
    super.onServiceConnected()
    val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_EXPORTED)
    else registerReceiver(receiver, filter)
    registered = true

    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(CHANNEL, "Inregistrare apel",
        NotificationManager.IMPORTANCE_LOW))

    Store.log(this, "serviciu pornit (" + Build.MANUFACTURER + " " + Build.MODEL +
        ", Android " + Build.VERSION.RELEASE + ")")
    Store.cleanupOld(this)

    // Ridica volumul la inregistrarile vechi care au deja fisierul .json.
    Store.dir(this).listFiles { f -> f.name.endsWith(".m4a") }
      ?.sortedBy { it.name }?.forEach { audio ->
        val json = File(audio.path.removeSuffix(".m4a") + ".json")
        if (json.exists()) loudness.execute { louder(audio, json) }
      }
  }

  override fun onDestroy() {
    stopRecording()
    if (registered) try { unregisterReceiver(receiver) } catch (_: Exception) {}
    loudness.shutdown()
    Store.log(this, "serviciu oprit")
    super.onDestroy()
  }

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
      val st = i.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
      val nr = i.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
      onCallState(st, nr)
    }
  }

  private fun onCallState(st: String, nr: String?) {
    if (nr != null) number = nr
    if (st == state) return
    Store.log(this, "stare " + state + " -> " + st + if (nr == null) "" else " (" + nr + ")")

    when (st) {
      TelephonyManager.EXTRA_STATE_RINGING -> incoming = true
      TelephonyManager.EXTRA_STATE_OFFHOOK -> {
        if (state == TelephonyManager.EXTRA_STATE_IDLE) incoming = false
        if (recorder == null && shouldRecord()) startRecording()
      }
      TelephonyManager.EXTRA_STATE_IDLE -> {
        stopRecording()
        number = null
        incoming = false
      }
    }
    state = st
  }

  private fun shouldRecord(): Boolean {
    val p = Store.prefs(this)
    if (p.getBoolean("recordAll", true)) return true
    val n = Store.normalize(number) ?: return false
    return (p.getStringSet("whitelist", emptySet()) ?: emptySet())
      .any { Store.normalize(it) == n }
  }

  // Ordinea surselor de incercat: cea aleasa de utilizator sau una prin
  // rotatie (auto), apoi VOICE_RECOGNITION, apoi MIC ca ultima plasa.
  private fun sourceOrder(): List<String> {
    val p = Store.prefs(this)
    val keys = Store.SOURCES.keys.toList()
    var preferred = p.getString("source", Store.DEFAULT_SOURCE) ?: Store.DEFAULT_SOURCE
    if (preferred == "auto") {
      val n = p.getInt("rotate", 0)
      p.edit().putInt("rotate", n + 1).apply()
      preferred = keys[n % keys.size]
    }
    return listOf(preferred, "VOICE_RECOGNITION", "MIC").distinct()
  }

  private fun startForegroundSafe() {
    try {
      val notif = Notification.Builder(this, CHANNEL)
        .setContentTitle("Lanlalia")
        .setContentText("Se inregistreaza apelul")
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setOngoing(true)
        .build()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIF, notif,
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
      } else {
        startForeground(NOTIF, notif)
      }
      Store.log(this, "startForeground ok")
    } catch (e: Exception) {
      Store.log(this, "startForeground a esuat: " + e.javaClass.simpleName + ": " + e.message)
    }
  }

  private fun startRecording() {
    startForegroundSafe()

    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    for (s in sourceOrder()) {
      val out = File(Store.dir(this), stamp + "_" + s + ".m4a")
      val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
      try {
        r.setAudioSource(Store.SOURCES[s]!!)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioChannels(1)
        r.setAudioSamplingRate(44100)
        r.setAudioEncodingBitRate(96000)
        r.setOutputFile(out.absolutePath)
        r.prepare()
        r.start()
      } catch (e: Exception) {
        Store.log(this, "sursa " + s + " nu porneste: " + e.javaClass.simpleName + ": " + e.message)
        r.release(); out.delete()
        continue
      }
      recorder = r
      file = out
      ampSum = 0; ampN = 0; ampMax = 0
      // direction vine din broadcast-ul PHONE_STATE (RINGING = apel primit);
      // poate diferi de tipul apelului din registru.
      meta = JSONObject()
        .put("source", s)
        .put("direction", if (incoming) "in" else "out")
        .put("numberAtStart", number ?: JSONObject.NULL)
        .put("start", System.currentTimeMillis())
        .put("speakerStart", speakerOn())
      main.postDelayed(ampTick, 500)
      Store.log(this, "inregistrez cu " + s + " -> " + out.name +
          "; " + audioState())
      main.postDelayed({
        if (recorder === r) Store.log(this, "dupa 5 s: " + audioState())
      }, 5000)
      return
    }
    Store.log(this, "nicio sursa audio nu a pornit")
    stopForegroundSafe()
  }

  private fun stopForegroundSafe() {
    try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
  }

  private fun stopRecording() {
    val r = recorder ?: return
    main.removeCallbacks(ampTick)
    try { r.stop() } catch (e: Exception) { Store.log(this, "stop: " + e.message) }
    r.release()
    recorder = null
    stopForegroundSafe()

    val out = file ?: return
    file = null
    val m = meta.put("end", System.currentTimeMillis())
      .put("speakerEnd", speakerOn())
      .put("ampAvg", if (ampN > 0) ampSum / ampN else 0L)
      .put("ampMax", ampMax)
    Store.log(this, "gata " + out.name + " (" + out.length() / 1024 + " KB, nivel mediu " +
        m.optLong("ampAvg") + ", maxim " + ampMax + ")")

    // JSON-ul se scrie dupa 2,5 s, ca apelul sa apara deja in registrul de apeluri.
    main.postDelayed({
      fillFromCallLog(m)
      val json = File(out.path.removeSuffix(".m4a") + ".json")
      json.writeText(m.toString(2))

      // Ridicarea volumului porneste abia dupa ce JSON-ul a fost scris.
      if (!loudness.isShutdown) loudness.execute { louder(out, json) }
    }, 2500)

    Store.cleanupOld(this)
  }

  // Ridica volumul inregistrarii si trece in JSON castigul (dB), daca lipseste.
  private fun louder(audio: File, json: File) {
    try {
      val obj = if (json.exists()) JSONObject(json.readText()) else JSONObject()
      if (obj.has("gain") || !audio.exists()) return
      val t = System.currentTimeMillis()
      val gain = Loudness.normalize(audio)
      Store.log(this, "volum: " + audio.name + " " +
          if (gain == null) "nu s-a putut ridica"
          else "+" + "%.1f".format(Locale.US, gain) + " dB (" + (System.currentTimeMillis() - t) + " ms)")
      obj.put("gain", gain ?: -1.0)
      json.writeText(obj.toString(2))
    } catch (e: Exception) {
      Store.log(this, "volum " + audio.name + ": " + e.javaClass.simpleName + ": " + e.message)
    }
  }

  private fun fillFromCallLog(json: JSONObject) {
    try {
      contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION,
          CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME),
        null, null, "date DESC"
      )?.use { c ->
        if (!c.moveToFirst()) return
        json.put("number", c.getString(0))
          .put("callType", c.getInt(1))
          .put("callDuration", c.getLong(2))
          .put("callDate", c.getLong(3))
        val name = c.getString(4)?.takeIf { it.isNotBlank() }
          ?: Store.nameFor(this, c.getString(0))
        if (name != null) json.put("name", name)
      }
    } catch (e: Exception) {
      Store.log(this, "registrul de apeluri: " + e.message)
    }
  }

  companion object {
    private const val CHANNEL = "lanlalia-rec"
    private const val NOTIF = 4711
  }
}
