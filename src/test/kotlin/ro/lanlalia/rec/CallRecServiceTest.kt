package ro.lanlalia.rec

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaRecorder
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CallRecServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val phone = Phone.install()
  private val dir = Store.dir(app)
  private lateinit var service: ServiceController<CallRecService>

  // Android binds the service and calls onServiceConnected once it is switched on.
  private fun connect() {
    service = Robolectric.buildService(CallRecService::class.java).create().bind()
    CallRecService::class.java.getDeclaredMethod("onServiceConnected")
      .apply { isAccessible = true }.invoke(service.get())
  }

  private fun phoneState(state: String, number: String? = null) {
    app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
      .putExtra(TelephonyManager.EXTRA_STATE, state)
      .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun recorder(): MediaRecorder? = ReflectionHelpers.getField(service.get(), "recorder")

  private fun output() = File(shadowOf(recorder()).outputPath)

  // The device writes the call's audio where the recorder was told to.
  private fun speak(samples: ShortArray) = output().also { Phone.record(it, samples) }

  private fun afterCall() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))

  private fun json(audio: File) = JSONObject(File(audio.path.removeSuffix(".m4a") + ".json").readText())

  // The loudness pass runs on the service's own thread.
  private fun gainOf(audio: File): Double {
    repeat(200) {
      runCatching { json(audio) }.getOrNull()?.takeIf { it.has("gain") }?.let { return it.getDouble("gain") }
      Thread.sleep(50)
    }
    throw AssertionError("no gain for " + audio.name)
  }

  private fun recorded(number: String?): Boolean {
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
    val started = recorder() != null
    phoneState(TelephonyManager.EXTRA_STATE_IDLE)
    return started
  }

  @Test
  fun connectRegistersLogsCleansAndRaisesOlderRecordings() {
    val old = File(dir, "20200101_000000_MIC.m4a").apply {
      writeText("x"); setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)
    }
    val older = File(dir, "20261201_000000_MIC.m4a")
    Phone.record(older, Phone.tone(1, 330))
    File(dir, "20261201_000000_MIC.json").writeText("{}")
    connect()
    assertFalse(old.exists())
    assertEquals(20.0, gainOf(older), 1e-9)
    assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("lanlalia-rec"))
    assertTrue(Store.readLog(app).contains("serviciu pornit"))
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0712345678")
    assertTrue(Store.readLog(app).contains("stare IDLE -> RINGING (0712345678)"))
  }

  @Test
  fun incomingCallIsRecordedWithCallLogFieldsAndGain() {
    phone.call("+40712345678", CallLog.Calls.INCOMING_TYPE, 42, 1_700_000_000_000, "Ana")
    connect()
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0712345678")
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
    val audio = speak(Phone.tone(1, 330))
    phoneState(TelephonyManager.EXTRA_STATE_IDLE)
    assertTrue(audio.name.matches(Regex("\\d{8}_\\d{6}_VOICE_RECOGNITION\\.m4a")))
    afterCall()
    val j = json(audio)
    assertEquals("VOICE_RECOGNITION", j.getString("source"))
    assertEquals("in", j.getString("direction"))
    assertEquals("0712345678", j.getString("numberAtStart"))
    assertTrue(j.getLong("end") >= j.getLong("start"))
    assertEquals("+40712345678", j.getString("number"))
    assertEquals(CallLog.Calls.INCOMING_TYPE, j.getInt("callType"))
    assertEquals(42L, j.getLong("callDuration"))
    assertEquals(1_700_000_000_000, j.getLong("callDate"))
    assertEquals("Ana", j.getString("name"))
    assertEquals(20.0, gainOf(audio), 1e-9)
  }

  @Test
  fun callFromIdleIsOutAndItsNameComesFromContactsWhenTheLogHasNone() {
    phone.call("0722000111", CallLog.Calls.OUTGOING_TYPE, 5, 1_700_000_000_000, "")
    phone.contact("0722000111", "Dan")
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    connect()
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0722000111")
    val audio = output()
    phoneState(TelephonyManager.EXTRA_STATE_IDLE)
    afterCall()
    assertEquals("out", json(audio).getString("direction"))
    assertEquals("Dan", json(audio).getString("name"))
  }

  @Test
  fun onlyWhitelistedNumbersAreRecordedWhenRecordAllIsOff() {
    Store.prefs(app).edit().putBoolean("recordAll", false)
      .putStringSet("whitelist", setOf("+40 712 345 678")).commit()
    connect()
    assertTrue(recorded("0712345678"))
    assertFalse(recorded("0799999999"))
    assertFalse(recorded(null))
  }

  @Test
  fun autoSourceRotatesThroughStoreSources() {
    Store.prefs(app).edit().putString("source", "auto").commit()
    connect()
    val names = (1..2).map {
      phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0712345678")
      output().name.also { phoneState(TelephonyManager.EXTRA_STATE_IDLE) }
    }
    val keys = Store.SOURCES.keys.toList()
    assertTrue(names[0].endsWith("_" + keys[0] + ".m4a"))
    assertTrue(names[1].endsWith("_" + keys[1] + ".m4a"))
  }

  @Test
  fun failingSourceIsLoggedAndFallsBackToVoiceRecognition() {
    Store.prefs(app).edit().putString("source", "NONE").commit()
    connect()
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0712345678")
    assertTrue(Store.readLog(app).contains("sursa NONE nu porneste"))
    assertTrue(output().name.endsWith("_VOICE_RECOGNITION.m4a"))
  }

  @Test
  fun stopDuringCallStopsRecordingWritesJsonAndIgnoresLaterBroadcasts() {
    connect()
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0712345678")
    val r = recorder()!!
    val audio = output()
    service.unbind().destroy()
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).state)
    afterCall()
    assertEquals("out", json(audio).getString("direction"))
    assertTrue(Store.readLog(app).contains("serviciu oprit"))
    Store.clearLog(app)
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0712345678")
    assertFalse(Store.readLog(app).contains("stare"))
  }
}
