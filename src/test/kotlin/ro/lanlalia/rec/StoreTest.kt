package ro.lanlalia.rec

import android.Manifest
import android.provider.CallLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun normalizeGivesOneNumberInBothFormsTheSameDigits() {
    assertEquals("712345678", Store.normalize("+40 712 345 678"))
    assertEquals("712345678", Store.normalize("0712 345 678"))
    assertNull(Store.normalize("112-34"))
  }

  @Test
  fun cleanupOldRemovesFilesPastSevenDaysAndCountsRecordings() {
    val dir = Store.dir(app)
    val old = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L
    val oldAudio = File(dir, "a.m4a").apply { writeText("a"); setLastModified(old) }
    val oldJson = File(dir, "a.json").apply { writeText("{}"); setLastModified(old) }
    val recent = File(dir, "b.m4a").apply { writeText("b") }
    assertEquals(1, Store.cleanupOld(app))
    assertFalse(oldAudio.exists() || oldJson.exists())
    assertTrue(recent.exists())
  }

  @Test
  fun logIsReadClearedAndStartsOverPastItsCap() {
    Store.log(app, "a".repeat(100_000))
    Store.log(app, "b".repeat(100_000))
    assertTrue(Store.readLog(app).contains("b".repeat(100_000)))
    Store.log(app, "end")
    assertTrue(Store.readLog(app).matches(Regex("\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d end\n")))
    Store.clearLog(app)
    assertEquals("", Store.readLog(app))
  }

  @Test
  fun nameForTakesContactsThenTheNewestNamedCallLogEntryForThatNumber() {
    val phone = Phone.install()
    phone.call("0711222333", CallLog.Calls.INCOMING_TYPE, 1, 1, "Old")
    phone.call("0711222333", CallLog.Calls.INCOMING_TYPE, 1, 2, "New")
    phone.call("0711222333", CallLog.Calls.INCOMING_TYPE, 1, 3, "")
    phone.call("+40711222333", CallLog.Calls.INCOMING_TYPE, 1, 4, "Other")
    phone.contact("0711222333", "Ana")
    assertEquals("New", Store.nameFor(app, "0711222333"))
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    assertEquals("Ana", Store.nameFor(app, "0711222333"))
    assertNull(Store.nameFor(app, " "))
  }
}
