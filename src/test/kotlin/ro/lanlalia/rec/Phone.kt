/*
 * Plays the phone's part in the tests: its call log and contacts, as a small provider over an
 * in-memory database, and the device's audio (16-bit PCM behind Robolectric's extractor shadow, with
 * pass-through codecs).
 */
package ro.lanlalia.rec

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.media.MediaFormat
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

class Phone : ContentProvider() {
  private val db = SQLiteDatabase.create(null).apply {
    execSQL("CREATE TABLE calls (number TEXT, type INTEGER, duration INTEGER, date INTEGER, name TEXT)")
    execSQL("CREATE TABLE contacts (number TEXT, display_name TEXT)")
  }

  fun call(number: String, type: Int, duration: Long, date: Long, name: String?) =
    db.execSQL("INSERT INTO calls VALUES (?, ?, ?, ?, ?)", arrayOf(number, type, duration, date, name))

  fun contact(number: String, name: String) =
    db.execSQL("INSERT INTO contacts VALUES (?, ?)", arrayOf(number, name))

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                     args: Array<String>?, sort: String?) =
    if (uri.authority == ContactsContract.AUTHORITY)
      db.query("contacts", projection, "number = ?", arrayOf(uri.lastPathSegment), null, null, null)
    else db.query("calls", projection, selection, args, null, null, sort)

  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    const val AAC = "audio/mp4a-latm"

    // Registers the phone's call log, contacts and audio codecs.
    fun install(): Phone {
      val pass = ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { i, o -> o.put(i) }
      ShadowMediaCodec.addDecoder(AAC, pass)
      ShadowMediaCodec.addEncoder(AAC, pass)
      return Phone().also {
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, it)
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, it)
      }
    }

    // A square wave of the given amplitude (its RMS), 8000 Hz mono.
    fun tone(seconds: Int, amplitude: Int) =
      ShortArray(8000 * seconds) { if (it % 2 == 0) amplitude.toShort() else (-amplitude).toShort() }

    // The recording at f, as the device's extractor reads it.
    fun record(f: File, samples: ShortArray) {
      val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
      samples.forEach { bytes.putShort(it) }
      f.writeBytes(bytes.array())
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.path),
        MediaFormat.createAudioFormat(AAC, 8000, 1), bytes.array())
    }
  }
}
