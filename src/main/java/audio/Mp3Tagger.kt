package audio

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Text values to tag a recording with, by key: "album", "track_number", "title", "artist", "year", "genre". */
class AudioTag(val name: String) {
    val values = LinkedHashMap<String, String>()

    fun put(key: String, value: Any?) {
        if (value == null) values.remove(key) else values[key] = value.toString()
    }
}

/** What [Mp3Tagger.read] found in a file: its ID3v2 frames (id, raw body) and where the audio starts. */
class Mp3Info(val frames: List<Pair<String, ByteArray>>, val audioStart: Long)

/** Reads and writes the ID3v2 tag at the start of an MP3 file; the audio data is copied unchanged. */
object Mp3Tagger {
    private val frameIds = mapOf(
        "album" to "TALB", "track_number" to "TRCK", "title" to "TIT2",
        "artist" to "TPE1", "year" to "TDRC", "genre" to "TCON"
    )

    private fun syncsafe(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0x7f shl 21) or (b[off + 1].toInt() and 0x7f shl 14) or
            (b[off + 2].toInt() and 0x7f shl 7) or (b[off + 3].toInt() and 0x7f)

    private fun plain(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff shl 24) or (b[off + 1].toInt() and 0xff shl 16) or
            (b[off + 2].toInt() and 0xff shl 8) or (b[off + 3].toInt() and 0xff)

    private fun syncsafeBytes(v: Int) =
        byteArrayOf((v shr 21 and 0x7f).toByte(), (v shr 14 and 0x7f).toByte(), (v shr 7 and 0x7f).toByte(), (v and 0x7f).toByte())

    /** Parses the ID3v2.3/2.4 tag, if any. Frames of other versions or with special flags are dropped. */
    @Throws(IOException::class)
    fun read(file: File): Mp3Info {
        RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(10)
            if (raf.length() < 10 || raf.read(header) < 10 || String(header, 0, 3, Charsets.ISO_8859_1) != "ID3") {
                return Mp3Info(emptyList(), 0L)
            }
            val major = header[3].toInt()
            val flags = header[5].toInt()
            val tagSize = syncsafe(header, 6)
            val body = ByteArray(tagSize)
            raf.readFully(body)
            val audioStart = 10L + tagSize + (if (flags and 0x10 != 0) 10 else 0)
            // Only unsynchronised-free 2.3/2.4 tags are parsed frame by frame.
            if ((major != 3 && major != 4) || flags and 0x80 != 0) return Mp3Info(emptyList(), audioStart)
            var pos = 0
            if (flags and 0x40 != 0) pos = if (major == 4) syncsafe(body, 0) else plain(body, 0) + 4
            val frames = ArrayList<Pair<String, ByteArray>>()
            while (pos + 10 <= tagSize && body[pos].toInt() != 0) {
                val id = String(body, pos, 4, Charsets.ISO_8859_1)
                val size = if (major == 4) syncsafe(body, pos + 4) else plain(body, pos + 4)
                if (size < 0 || pos + 10 + size > tagSize) break
                val formatFlags = body[pos + 9].toInt()
                if (formatFlags == 0) frames.add(id to body.copyOfRange(pos + 10, pos + 10 + size))
                pos += 10 + size
            }
            return Mp3Info(frames, audioStart)
        }
    }

    /** Writes [dst]: an ID3v2.4 tag with the kept frames of [info] plus [tag]'s values (UTF-8), then [src]'s audio. */
    @Throws(IOException::class)
    fun write(src: File, dst: File, info: Mp3Info, tag: AudioTag) {
        val newFrames = tag.values.mapNotNull { (key, value) ->
            frameIds[key]?.let { it to (byteArrayOf(3) + value.toByteArray(Charsets.UTF_8)) }
        }
        val replaced = newFrames.map { it.first }.toSet()
        val frames = ByteArrayOutputStream()
        for ((id, data) in info.frames.filter { it.first !in replaced } + newFrames) {
            frames.write(id.toByteArray(Charsets.ISO_8859_1))
            frames.write(syncsafeBytes(data.size))
            frames.write(byteArrayOf(0, 0))
            frames.write(data)
        }
        dst.outputStream().use { out ->
            out.write(byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 4, 0, 0))
            out.write(syncsafeBytes(frames.size()))
            frames.writeTo(out)
            src.inputStream().use { input ->
                input.skip(info.audioStart)
                input.copyTo(out)
            }
        }
    }
}
