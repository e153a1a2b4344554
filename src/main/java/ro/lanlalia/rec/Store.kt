/*
 * Shared helpers for the recordings: preferences and the recordings directory, caller-name lookup,
 * age-based cleanup, a size-capped text log and phone-number reduction for matching. nameFor and
 * cleanupOld report failures and deletions through log, and every function that touches storage or
 * content providers reaches them through the Context it is given.
 */
package ro.lanlalia.rec

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Store {
    private const val PREFS = "lanlalia"
    /**
     * Age limit used by cleanupOld, compared against each file's modification time.
     */
    const val PASTRARE_ZILE = 7
    // Surse audio MediaRecorder, dupa nume
    val SOURCES = linkedMapOf("VOICE_RECOGNITION" to android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION,
        "VOICE_COMMUNICATION" to android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        "MIC" to android.media.MediaRecorder.AudioSource.MIC,
        "CAMCORDER" to android.media.MediaRecorder.AudioSource.CAMCORDER,
        "VOICE_CALL" to android.media.MediaRecorder.AudioSource.VOICE_CALL)
    /**
     * Must be one of the keys of SOURCES.
     */
    const val DEFAULT_SOURCE = "VOICE_RECOGNITION"

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Directorul inregistrarilor: stocarea externa a aplicatiei, altfel cea interna.
    fun dir(c: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, in which case the
        // internal files directory is used.
        val base = c.getExternalFilesDir(null) ?: c.filesDir
        val d = File(base, "recordings")
        // Calling mkdirs on every call has no effect when the directory already exists.
        d.mkdirs()
        return d
    }

    // Rezolva numarul in nume din agenda/call log. null -> fallback pe numar
    fun nameFor(c: Context, number: String?): String? {
        if (number == null || number.isBlank()) return null
        try {
            // Contacts are queried only when READ_CONTACTS is granted; otherwise the lookup goes
            // straight to the call log.
            if (c.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
                val uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
                c.contentResolver.query(uri,
                    arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                    null, null, null)?.use { if (it.moveToFirst()) {
                        val n = it.getString(0); if (!n.isNullOrBlank()) return n } }
            }
            // Falls back to the newest call-log entry for exactly this number that has a non-empty
            // cached name; any exception from either query is logged, and null is returned.
            c.contentResolver.query(android.provider.CallLog.Calls.CONTENT_URI,
                arrayOf(android.provider.CallLog.Calls.CACHED_NAME),
                "${android.provider.CallLog.Calls.NUMBER} = ? AND " +
                    "${android.provider.CallLog.Calls.CACHED_NAME} IS NOT NULL AND " +
                    "${android.provider.CallLog.Calls.CACHED_NAME} != ''",
                arrayOf(number), "${android.provider.CallLog.Calls.DATE} DESC")?.use {
                if (it.moveToFirst()) return it.getString(0) }
        } catch (e: Exception) { log(c, "numele pentru $number: ${e.message}") }
        return null
    }

    // Stergere automata a inregistrarilor mai vechi de PASTRARE_ZILE zile.
    // Returneaza cate fisiere au fost sterse.
    fun cleanupOld(c: Context): Int {
        // Seven days is 604,800,000 ms; the Long literal makes the whole product a Long.
        val prag = System.currentTimeMillis() - PASTRARE_ZILE * 24L * 3600 * 1000
        val sterse = dir(c).listFiles()?.count {
            // Because of short-circuit order, only regular files older than the cutoff are
            // deleted, and a file is counted only when its deletion succeeded and its name ends in
            // .m4a.
            it.isFile && it.lastModified() < prag && it.delete() &&
                it.name.endsWith(".m4a")
        } ?: 0
        if (sterse > 0) log(c, "sterse $sterse inregistrari mai vechi de $PASTRARE_ZILE zile")
        return sterse
    }

    // Jurnal local pentru debug
    private fun logFile(c: Context) = File(
        c.getExternalFilesDir(null) ?: c.filesDir, "log.txt")

    fun log(c: Context, msg: String) {
        // Any failure is swallowed, so a logging error never propagates to the caller.
        try {
            // The timestamp has day, month and time but no year.
            val ts = SimpleDateFormat("dd.MM HH:mm:ss", Locale.US).format(Date())
            val f = logFile(c)
            // Once the file grows past 200,000 bytes it is emptied before the new line is
            // appended, so it never grows much beyond that size.
            if (f.length() > 200_000) f.writeText("")  // ~200 KB si reset
            f.appendText("$ts $msg\n")
        } catch (_: Exception) {}
    }

    fun readLog(c: Context): String {
        val f = logFile(c)
        // Returns an empty string when nothing has been logged yet or after clearLog.
        return if (f.exists()) f.readText() else ""
    }

    fun clearLog(c: Context) { logFile(c).delete() }

    // Normalizeaza numarul pentru potrivire: ultimele 9 cifre + verificare lungime
    fun normalize(n: String?): String? {
        if (n == null) return null
        // Example: +40 712 345 678 and 0712 345 678 both reduce to 712345678, so the international
        // and local forms match; fewer than six digits yields null.
        val digits = n.filter { it.isDigit() }
        if (digits.length < 6) return null
        return if (digits.length > 9) digits.takeLast(9) else digits
    }
}
