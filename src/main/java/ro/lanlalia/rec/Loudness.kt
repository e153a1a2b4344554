/*
 * Re-encodes a saved recording so that its speech reaches a fixed loudness. normalize runs three
 * passes in order. First, decode writes the first audio track as interleaved 16-bit PCM to a
 * sibling .pcm file and reports the final sample rate and channel count. Next, speechRms reads
 * that file back as mono 20 ms blocks to measure the speech level. Finally, encode reads the file
 * again, scales each sample through the limit extension and writes mono AAC in an MP4 .tmp file,
 * which then replaces the original. Both reading passes go through readMono, which fills the
 * single object-level raw array, so every call shares that buffer.
 */
package ro.lanlalia.rec

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.tanh

// Normalizare volum voce intr-o inregistrare salvata: MediaCodec (decode + encode),
// cadru cu cadru prin fisier PCM temporar pe disc, cu castig fix
// tinta / nivel_voce si limitator soft-knee (tanh) peste prag, ca vocea
// amplificata sa nu sune taiata.
//
// Nivelul vocii = RMS-ul blocurilor de 20 ms al caror RMS trece de
// PRAG_VORBIRE; blocurile mai slabe sunt tratate ca zgomot de fundal.
// Castigul e limitat intre 1 si CASTIG_MAX; sub 1.25 fisierul ramane neschimbat.
object Loudness {

    private const val TINTA_RMS = 3300.0   // RMS tinta al vocii (esantioane 16-bit)
    private const val CASTIG_MAX = 40.0    // 32dB
    private const val PRAG_VORBIRE = 60.0  // blocuri mai slabe = zgomot de fundal
    /**
     * About 22937 on the 16-bit scale; scaled samples at or below this value pass through limit
     * unchanged.
     */
    private const val PRAG_LIMITATOR = Short.MAX_VALUE * 0.70
    /**
     * Shared by every readMono call; its 64 KB size caps how many frames one call can return, for
     * example 16384 stereo frames.
     */
    private val raw = ByteArray(64 * 1024) // scratch pentru readMono

    // Intoarce castigul aplicat in dB, null la esec (fisierul original e neatins),
    // 0.0 cand a fost sarit. Pastreaza data modificarii.
    fun normalize(f: File): Double? {
        // Both scratch files sit next to the recording and are deleted in the finally block on
        // every path, including after a successful rename, when the .tmp no longer exists.
        val pcm = File(f.path + ".pcm")
        val out = File(f.path + ".tmp")
        try {
            val (rate, ch) = decode(f, pcm) ?: return null
            val rms = speechRms(pcm, rate, ch) ?: return 0.0  // niciun bloc de voce
            // Example: a speech RMS of 330 gives gain 10, returned as 20 dB; every counted block
            // exceeds 60, so the raw ratio can reach about 55, but it is capped at 40.
            val gain = (TINTA_RMS / rms).coerceIn(1.0, CASTIG_MAX)
            if (gain < 1.25) return 0.0                       // ~2 dB nu se aude
            encode(pcm, ch, rate, gain, out)
            // A result under 1 KB is treated as a failed encode, and the original file is left in
            // place.
            if (out.length() < 1024) return null
            // Read before the rename, so the restored timestamp keeps cleanupOld's age check tied
            // to when the recording was made rather than when it was normalized.
            val mtime = f.lastModified()
            if (!out.renameTo(f)) return null
            f.setLastModified(mtime)
            return 20 * log10(gain)
        } finally {
            pcm.delete()
            out.delete()
        }
    }

    // audio -> PCM 16-bit intretesut pe disc, (samplerate, canale)
    private fun decode(src: File, out: File): Pair<Int, Int>? {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(src.path)
            // Takes the first track whose MIME type starts with audio/; if there is none, null is
            // returned before any codec is created.
            val track = (0 until ex.trackCount)
                .firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true } ?: return null
            ex.selectTrack(track)
            val fmt = ex.getTrackFormat(track)
            // Initial values come from the container; they are replaced below if the decoder
            // announces a different output format, and the caller receives the final ones.
            var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            val dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            dec.configure(fmt, null, null, 0)
            dec.start()
            try {
                val info = MediaCodec.BufferInfo()
                var inEos = false; var outEos = false
                BufferedOutputStream(FileOutputStream(out), 64 * 1024).use { wr ->
                    while (!outEos) {
                        if (!inEos) {
                            val i = dec.dequeueInputBuffer(10000)
                            if (i >= 0) {
                                val buf = dec.getInputBuffer(i)!!
                                val n = ex.readSampleData(buf, 0)
                                // A negative count means the extractor is exhausted, so one empty
                                // buffer flagged end-of-stream is queued and no further input is
                                // offered.
                                if (n < 0) {
                                    dec.queueInputBuffer(i, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inEos = true
                                } else {
                                    dec.queueInputBuffer(i, 0, n, ex.sampleTime, 0)
                                    ex.advance()
                                }
                            }
                        }
                        while (!outEos) {
                            // A zero timeout while input is still being fed keeps the loop
                            // alternating between feeding and draining; after end of input, each
                            // dequeue waits up to 10 ms for the remaining output.
                            val i = dec.dequeueOutputBuffer(info, if (inEos) 10000L else 0L)
                            if (i == MediaCodec.INFO_TRY_AGAIN_LATER) break
                            when (i) {
                                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                    val of = dec.outputFormat
                                    rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                    ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                    // Only 16-bit PCM is accepted because readMono parses two
                                    // little-endian bytes per sample; a format without the
                                    // encoding key passes this check.
                                    if (of.containsKey(MediaFormat.KEY_PCM_ENCODING)
                                        && of.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                        != android.media.AudioFormat.ENCODING_PCM_16BIT) return null
                                }
                                in 0..Int.MAX_VALUE -> {
                                    if (info.size > 0) {
                                        val buf = dec.getOutputBuffer(i)!!
                                        buf.position(info.offset)
                                        buf.limit(info.offset + info.size)
                                        // Copies exactly the valid region given by offset and
                                        // size, so the decoder buffer can be released right
                                        // afterwards.
                                        val b = ByteArray(info.size)
                                        buf.get(b)
                                        wr.write(b)
                                    }
                                    dec.releaseOutputBuffer(i, false)
                                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0)
                                        outEos = true
                                }
                            }
                        }
                    }
                }
                // Returning from inside the use block still closes the stream, and the finally
                // blocks still stop and release the decoder and the extractor.
                return rate to ch
            } finally {
                dec.stop()
                dec.release()
            }
        } finally {
            ex.release()
        }
    }

    // RMS-ul vocii: media energiei blocurilor de 20 ms al caror RMS trece
    // de PRAG_VORBIRE; null daca niciun bloc nu trece.
    private fun speechRms(pcm: File, rate: Int, ch: Int): Double? {
        // One block holds 20 ms of frames, for example 882 at 44100 Hz; coerceAtLeast keeps the
        // array non-empty for very low rates.
        val buf = ShortArray((rate / 50).coerceAtLeast(1))
        var sum = 0.0; var blocuri = 0L
        BufferedInputStream(FileInputStream(pcm), 64 * 1024).use {
            while (true) {
                val n = readMono(it, ch, buf)
                if (n == 0) break
                var s = 0.0
                for (i in 0 until n) s += buf[i].toDouble() * buf[i]
                // Mean square of one block; a short final block counts the same as a full one in
                // the average.
                val bs = s / n
                // A block counts as speech only if its RMS exceeds 60, that is, its mean square is
                // above 3600.
                if (kotlin.math.sqrt(bs) > PRAG_VORBIRE) { sum += bs; blocuri++ }
            }
        }
        if (blocuri == 0L) return null
        // Takes the root of the averaged mean squares, so loud blocks weigh more than they would
        // in a plain average of block RMS values.
        return kotlin.math.sqrt(sum / blocuri)
    }

    // PCM -> aac in mp4, cu castig + limitator soft-knee
    private fun encode(pcm: File, ch: Int, rate: Int, gain: Double, out: File) {
        // The channel count is 1 because readMono mixes every frame down to mono before encoding,
        // whatever channel count the source had.
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1)
        fmt.setInteger(MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, 96000)
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        enc.start()
        val mux = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var track = -1
        val info = MediaCodec.BufferInfo()
        var inEos = false; var outEos = false
        val chunk = ShortArray(4096)
        var frames = 0L
        try {
            BufferedInputStream(FileInputStream(pcm), 64 * 1024).use { rd ->
                while (!outEos) {
                    if (!inEos) {
                        val i = enc.dequeueInputBuffer(10000)
                        if (i >= 0) {
                            val buf = enc.getInputBuffer(i)!!
                            buf.clear()
                            // Capping frames at half the input buffer capacity guarantees that the
                            // n*2 bytes written below fit.
                            val n = readMono(rd, ch, chunk, chunk.size.coerceAtMost(
                                buf.capacity() / 2))
                            if (n == 0) {
                                // The timestamp is in microseconds, computed from the frames
                                // queued so far; for example, 4096 frames at 48000 Hz gives 85333.
                                enc.queueInputBuffer(i, 0, 0,
                                    frames * 1000000L / rate,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inEos = true
                            } else {
                                val bb = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
                                // Each mixed sample is scaled by gain and passed through limit, so
                                // the result always fits in a Short.
                                for (k in 0 until n) bb.putShort((chunk[k] * gain)
                                    .limit())
                                buf.put(bb.array())
                                enc.queueInputBuffer(i, 0, n * 2,
                                    frames * 1000000L / rate, 0)
                                frames += n
                            }
                        }
                    }
                    while (!outEos) {
                        val i = enc.dequeueOutputBuffer(info, if (inEos) 10000L else 0L)
                        if (i == MediaCodec.INFO_TRY_AGAIN_LATER) break
                        when (i) {
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                // The muxer track is added and the muxer started only when the
                                // encoder reports its output format; output arriving before that
                                // is not written.
                                track = mux.addTrack(enc.outputFormat)
                                mux.start()
                            }
                            in 0..Int.MAX_VALUE -> {
                                // Codec-config buffers are kept out of the sample stream, since
                                // that data reaches the muxer through the format passed to
                                // addTrack.
                                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0)
                                    info.size = 0
                                if (info.size > 0 && track >= 0) {
                                    val buf = enc.getOutputBuffer(i)!!
                                    buf.position(info.offset)
                                    buf.limit(info.offset + info.size)
                                    mux.writeSampleData(track, buf, info)
                                }
                                enc.releaseOutputBuffer(i, false)
                                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0)
                                    outEos = true
                            }
                        }
                    }
                }
            }
        } finally {
            enc.stop(); enc.release()
            // stop is called only if start ran, which happens exactly when a track was added;
            // release always runs.
            if (track >= 0) mux.stop()
            mux.release()
        }
    }

    // soft-knee: liniar pana la prag, apoi se aplatizeaza spre Short.MAX_VALUE
    // (nu se poate depasi niciodata, dar nici nu taie brusc varfurile tari)
    private fun Double.limit(): Short {
        // Headroom above the knee, about 9830; tanh maps the excess into this range, so the output
        // approaches 32767 but never exceeds it.
        val inaltime = Short.MAX_VALUE - PRAG_LIMITATOR
        val a = abs(this)
        // Example: 30000 exceeds the knee by about 7063; tanh(0.7185) is about 0.616, which gives
        // about 22937 + 6055 = 28992.
        val b = if (a <= PRAG_LIMITATOR) a
                else PRAG_LIMITATOR + inaltime * tanh((a - PRAG_LIMITATOR) / inaltime)
        return (if (this < 0) -b else b).roundToInt().toShort()
    }

    // citeste cadre si le mixeaza in mono 16-bit; returneaza cate a pus in dst
    private fun readMono(inp: InputStream, ch: Int, dst: ShortArray,
                         max: Int = dst.size): Int {
        val frameBytes = 2 * ch
        val nFrames = minOf(max, raw.size / frameBytes)
        var got = 0
        // Reads repeatedly because a stream read may return fewer bytes than requested; the loop
        // stops early only at end of stream.
        val want = nFrames * frameBytes
        while (got < want) {
            val r = inp.read(raw, got, want - got)
            if (r <= 0) break
            got += r
        }
        // Only whole frames are converted; a return of 0 tells both callers that the PCM file is
        // exhausted.
        val frames = got / frameBytes
        for (s in 0 until frames) {
            var sum = 0
            for (c in 0 until ch) {
                val o = (s * ch + c) * 2
                // Builds a little-endian signed sample from a masked low byte and a sign-carrying
                // high byte; summing into an Int means adding channels cannot overflow.
                sum += ((raw[o].toInt() and 0xFF) or (raw[o + 1].toInt() shl 8)).toShort()
            }
            // Integer division averages the channels and truncates toward zero.
            dst[s] = (sum / ch).toShort()
        }
        return frames
    }
}
