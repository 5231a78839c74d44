/*
 * Plays pack previews in two ways: a MediaPlayer that streams a URL, and an AudioTrack fed with
 * PCM that an MP3 decoder makes from a cached file. cacheAndPlay downloads the preview into the
 * cache file in ranged chunks. Once the first bytes are written, it launches writeDecoded in the
 * given scope, which decodes the file while the file is still growing; a fully cached file is
 * decoded directly. currentId, active and runs are shared by the download, the decoding coroutine
 * and the stop calls. Clearing active makes decoding fade out, and runs lets an ending run see
 * that a newer preview has started. The lock lets only one writeDecoded feed the AudioTrack at a
 * time.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import app.pack.Pack2
import app.pack.Mp3Converter
import app.server.ApiHolder
import app.server.await
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.ralnovik.native_.Mp3Decoder
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Response

abstract class PreviewPlayer {

    val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Built on first access as 44.1 kHz stereo 16-bit PCM in streaming mode, using the minimum
     * buffer size. isPlaying reads it, so the first isPlaying call already creates the track.
     */
    val audioTrackLazy: Lazy<AudioTrack> = lazy {
        AudioTrack(
            AudioManager.STREAM_MUSIC,
            44100,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
            AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
            AudioTrack.MODE_STREAM
        )
    }

    abstract fun stopPlayback()

    // Called when a preview or file has played to its end
    open fun playbackEnded() {}

    /**
     * Pack name or id that currently owns playback. Runs compare it with their own name to decide
     * whether they may still report, continue downloading or clear state.
     */
    var currentId: String? = null
    /**
     * Set by writeDecoded when it starts; stopAndReset clears it, and the decode loop then fades
     * out and ends.
     */
    var active = false

    val audioTrack: AudioTrack
        get() = audioTrackLazy.value

    init {
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // Replaced by setCallbacks once play is called.
        mediaPlayer.setOnCompletionListener {
            stopPlayback()
        }
    }

    var onStart: (PreviewPlayer?) -> Unit = {}
    var onFinish: (PreviewPlayer?) -> Unit = {}
    /**
     * setCallbacks replaces this default.
     */
    var onStop: (PreviewPlayer?) -> Unit = { stopPlayback() }

    /**
     * Returns the Content-Length of a HEAD request for the preview. It returns 0 on an
     * unsuccessful response, a missing header or any exception.
     */
    suspend fun fetchContentLength(
        pack: Pack2,
        apiClient: ApiHolder
    ): Long {
        val headRequest = Request.Builder()
            .url(apiClient.client.baseUrl + pack.name + "/preview.mp3")
            .method("HEAD", null)
            .build()
        val call = apiClient.client.httpClient.newCall(headRequest)
        try {
            val headResponse = call.await()
            if (headResponse.isSuccessful) {
                val contentLengthHeader = headResponse.header("Content-Length")
                if (contentLengthHeader != null) return contentLengthHeader.toLong()
            }
        } catch (e: Exception) {
            call.cancel()
            e.printStackTrace()
        }
        return 0L
    }

    /**
     * Set when play starts preparing; cleared on failure and in stopAndReset.
     */
    var ready = false
    val lock = ReentrantLock()

    // Counts the started previews: a stopped run's cleanup leaves a newer run of the same pack alone
    @Volatile var runs = 0

    fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying || audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING
    }

    /**
     * onStop is called before setCallbacks replaces it, so the previous owner's callback is the
     * one that runs. The player is reset to idle before setDataSource. After setCallbacks {},
     * finish and stop only call an empty lambda. The new onStart fires once prepareAsync completes
     * and the player has started.
     */
    fun play(url: String, id: String?, onStart: (PreviewPlayer?) -> Unit) {
        val player = mediaPlayer
        try {
            // The row that was playing hears its stop (its button and playtime bar go back)
            if (isPlaying()) onStop(this)
            // Covers the case where the onStop callback did not stop the output.
            if (isPlaying()) stopPlayback()
            player.reset()
            this.onStart = onStart
            setCallbacks {}
            ready = true
            currentId = id
            disableLooping()
            player.setDataSource(url)
            player.setOnPreparedListener {
                it.start()
                this.onStart(this)
            }
            player.prepareAsync()
        } catch (e: Exception) {
            ready = false
            currentId = null
            disableLooping()
            e.printStackTrace()
        }
    }

    /**
     * Downloads the preview only when the server length is known and differs from the cached
     * length. For example, 600,000 on the server and 200,000 cached resumes from byte 200,000.
     * Otherwise it decodes the cached file as it is.
     */
    suspend fun cacheAndPlay(
        scope: CoroutineScope,
        context: Context,
        pack: Pack,
        mp3Decoder: Mp3Decoder,
        apiClient: ApiHolder?,
        onStart: (PreviewPlayer?) -> Unit
    ) {
        if (apiClient == null) return
        var response: Response<ResponseBody>? = null
        var totalLength = 0L
        val cacheFile = pack.previewFile.resolve(context)

        // Read before anything else; it is the resume offset and decides whether the file is
        // opened for appending.
        val fileLength = if (cacheFile.exists()) cacheFile.length() else 0L
        // This preview's number; it is compared with runs later to detect a newer preview.
        val run = ++runs
        var firstPlayed = false
        try {
            // stopAndReset clears currentId, so it is set again afterwards.
            stopAndReset()

            currentId = pack.name

            // null tells the caller that loading has begun before any sound plays.
            onStart(null)

            totalLength = fetchContentLength(pack, apiClient)
            // the preview is downloaded in about six ranged chunks
            val chunkSize = totalLength / 6 + 2

            var start = fileLength
            var end: Long
            val shouldFetch = totalLength != cacheFile.length()
                    && (totalLength != 0L || !cacheFile.exists())

            if (shouldFetch) {
                // A stop between setting currentId and here cancels the download.
                if (currentId == pack.name) {
                    val fileOutputStream = FileOutputStream(cacheFile, cacheFile.exists())
                    try {
                    while (true) {
                        end = (start + chunkSize).coerceAtMost(totalLength)
                        val chunkResponse = apiClient.service.loadPreviewChunk(
                            pack.name,
                            "bytes=$start-$end"
                        )
                        response = chunkResponse

                        // A failed chunk or empty body ends the download; bytes already written
                        // stay cached.
                        if (!chunkResponse.isSuccessful || chunkResponse.body() == null) break

                        val inputStream = chunkResponse.body()!!.byteStream()
                        val readBuffer = ByteArray(4096)

                        var bufferReadSize: Int

                        do {
                            bufferReadSize = inputStream.read(readBuffer)
                            if (bufferReadSize > 0) {
                                fileOutputStream.write(readBuffer, 0, bufferReadSize)
                                // playback starts as soon as the first bytes are cached
                                if (!firstPlayed) {
                                    // The decoder opens its own stream from the file start and is
                                    // given totalLength. It keeps reading past a momentary end of
                                    // file until it has read that many bytes.
                                    scope.launch {
                                        FileInputStream(cacheFile).use {
                                            writeDecoded(
                                                pack.name,
                                                it,
                                                mp3Decoder,
                                                totalLength,
                                                onStart
                                            )
                                        }
                                    }
                                    firstPlayed = true
                                }
                            }
                        } while (bufferReadSize > -1 && scope.isActive)

                        start = end + 1
                        if (start >= totalLength) break
                        // A different currentId means another preview took over.
                        if (currentId != pack.name) break
                        if (!scope.isActive) break
                    }
                    } finally {
                        fileOutputStream.close()
                    }
                }
            } else if (scope.isActive) {
                FileInputStream(cacheFile).use {
                    writeDecoded(
                        pack.name,
                        it,
                        mp3Decoder,
                        null,
                        onStart
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closes the last chunk body.
            response?.body()?.use {
                it.close()
                response = null
            }
            response = null
            // Clears ownership only if nothing started playing and no newer run exists. For
            // example, run 3 leaves a restarted run 4 of the same pack alone.
            if (!firstPlayed && currentId == pack.name && run == runs)
                currentId = null
        }
    }

    /**
     * Holds the lock for the whole decode. mp3Converter must be an Mp3Decoder; otherwise the cast
     * throws and the catch clears state.
     */
    fun writeDecoded(
        name: String,
        fileInputStream: FileInputStream,
        mp3Converter: Mp3Converter,
        length: Long?,
        onStart: (PreviewPlayer?) -> Unit
    ) {
        // Taken before waiting on the lock, so a preview started meanwhile marks this one as
        // superseded.
        val run = runs
        lock.lock()
        try {
            // Stops sound left over from an earlier decode.
            if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING)
                audioTrack.stop()

            val readBuffer = ByteArray(2048)
            val shortBuffer = ShortArray(16384)
            var bufferReadSize: Int

            audioTrack.play()
            onStart(this)
            this.active = true
            var volume = 1f
            var total = 0L
            // Reads continue while bytes arrive, or until length bytes are counted when a length
            // is given, and end once volume reaches 0.
            do {
                bufferReadSize = fileInputStream.read(readBuffer)
                // At end of file the decoder is still called with no input, so buffered samples
                // drain.
                var inputSize = if (bufferReadSize > 0) bufferReadSize else 0
                total += inputSize
                // keep decoding until the decoder has no more buffered samples
                while (true) {
                    val shortReadLength = Mp3Decoder.decode(
                        (mp3Converter as Mp3Decoder).handle,
                        readBuffer,
                        inputSize,
                        shortBuffer
                    )

                    // after a stop request the output fades out per stereo frame
                    if (!this.active) {
                        // If stopping yields no samples, silence ends the loop at once.
                        if (shortReadLength <= 0) volume = 0F
                        // Each stereo frame scales by 0.9985. Reaching 0.0001 takes about 6,136
                        // frames, roughly 0.14 s at 44.1 kHz.
                        for (i in 0 until shortReadLength step 2) {
                            if (volume > 0.0001F) {
                                volume *= 0.9985F
                            } else {
                                volume = 0F
                            }
                            shortBuffer[i] = (shortBuffer[i] * volume).toInt().toShort()
                            shortBuffer[i + 1] = (shortBuffer[i + 1] * volume).toInt().toShort()
                        }
                    }

                    audioTrack.write(shortBuffer, 0, shortReadLength)
                    // Later calls pass no new input and only drain the decoder.
                    if (shortReadLength <= 0 || !(volume > 0F)) break
                    inputSize = 0
                }
            } while ((length != null && length > 0L && total < length || bufferReadSize > -1) && volume > 0F)

            // Only a run that ended with the track still playing, and that still owns playback,
            // reports the finish.
            if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop()
                if (currentId == name && run == runs) {
                    onFinish(this)
                    playbackEnded()
                    currentId = null
                    this.active = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            this.active = false
            // Pause and flush drop any queued audio.
            audioTrack.pause()
            audioTrack.flush()
            currentId = null
            disableLooping()
        } finally {
            // Released on every path, so the next preview does not wait forever
            lock.unlock()
        }
    }

    /**
     * onFinish and onStop both forward to the given lambda. MediaPlayer completion runs onFinish
     * and then playbackEnded.
     */
    fun setCallbacks(onStop: (PreviewPlayer?) -> Unit) {
        onFinish = {
            onStop(it)
        }
        mediaPlayer.setOnCompletionListener { onFinish(this); playbackEnded() }
        this.onStop = {
            onStop(it)
        }
    }

    fun disableLooping() {
        mediaPlayer.setLooping(false)
    }

    /**
     * onStop is called while output still plays. Clearing active makes a running writeDecoded fade
     * out. MediaPlayer is stopped and reset only if it is playing.
     */
    fun stopAndReset() {
        if (isPlaying()) onStop(this)
        ready = false
        active = false
        val player = mediaPlayer
        if (player.isPlaying) {
            player.stop()
            player.reset()
        }
        currentId = null
    }
}
