package ro.lanlalia.rec

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoudnessTest {
  init { Phone.install() }
  private val dir = RuntimeEnvironment.getApplication().filesDir
  private val mtime = 1_700_000_000_000

  private fun recording(samples: ShortArray) =
    File(dir, "rec.m4a").also { Phone.record(it, samples); it.setLastModified(mtime) }

  // The muxer shadow writes the encoded samples as they are, 16-bit little-endian.
  private fun samples(f: File): ShortArray {
    val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    return ShortArray(b.remaining()).also { b.get(it) }
  }

  @Test
  fun quietRecordingIsRaisedToTheTargetAndReplaced() {
    val f = recording(Phone.tone(1, 330))
    assertEquals(20 * log10(3300.0 / 330), Loudness.normalize(f)!!, 1e-9)
    assertArrayEquals(Phone.tone(1, 3300), samples(f))
    assertEquals(mtime, f.lastModified())
    assertEquals(listOf("rec.m4a"), dir.list()!!.toList())
  }

  @Test
  fun recordingNearTargetSilentOrWithoutAudioIsLeftAsItWas() {
    for (samples in listOf(Phone.tone(1, 3000), Phone.tone(1, 50))) {
      val f = recording(samples)
      val before = f.readBytes()
      assertEquals(0.0, Loudness.normalize(f)!!, 0.0)
      assertArrayEquals(before, f.readBytes())
    }
    val noTrack = File(dir, "none.m4a").apply { writeText("not audio") }
    assertNull(Loudness.normalize(noTrack))
    assertEquals("not audio", noTrack.readText())
  }

  @Test
  fun peakPastTheKneeIsSoftenedNotClipped() {
    val f = recording(Phone.tone(1, 330).also { it[0] = 3400 })
    Loudness.normalize(f)
    val peak = samples(f).max()
    assertTrue(peak > Short.MAX_VALUE * 0.70)
    assertTrue(peak < Short.MAX_VALUE)
  }
}
