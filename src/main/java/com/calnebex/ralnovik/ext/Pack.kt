/*
 * Extends Pack2 with per-pack runtime state used by the app's screens. startPreload decodes the
 * cover on the IO dispatcher and may fetch updatedAt, which launchPack later compares with the
 * file date. downloadMidi fetches the pack's MIDI file once when no local copy exists.
 * dominantColor derives a single color from the cover bitmap held in lock.value and publishes it
 * through an observable. Viewed state is kept as a string set in the app preferences, and billing
 * data is built lazily on first use.
 */
package com.calnebex.ralnovik.ext

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.datastore.preferences.protobuf.w0_2
import app.pack.PackData
import app.pack.ColorBlender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.pack.AdStatus
import app.pack.Pack2
import app.billing.AppPrefs
import com.calnebex.ralnovik.RalnoVik
import state.ObservableValue
import app.pack.MidiFileProvider
import model.BillingManager
import app.pack.cache.PackLoader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class Pack(
        name: String,
        title: String,
        midi: Int,
        paidType: AdStatus
) : Pack2(name, title, midi, paidType) {

    companion object {
        const val MIDI = "midi.mid"
        // Prefs string set of the pack names whose "New" label was seen
        const val VIEWED = "viewed_packs"
    }

    /**
     * Set by startPreload to whether a cover bitmap ended up cached; while true, further preloads
     * are skipped.
     */
    var isLoaded = false
    /**
     * Only read here, as a guard in startPreload.
     */
    var isDownloading = false
    // One preload of the pack runs at a time
    val preloading = AtomicBoolean()
    var updatedAt = 0L

    /**
     * Once true, dominantColor returns colorCache without sampling the bitmap again.
     */
    var colorCached = false
    /**
     * Observers see black until a cover bitmap has been decoded and sampled.
     */
    val colorCache: ObservableValue<Int> = ObservableValue(Color.BLACK)

    /**
     * PackData is built on the first billing() call, with the product id derived from the pack
     * name.
     */
    val packDataLazy = lazy {
        PackData(this, BillingManager.packProductId(name))
    }
    val midFileProvider = MidiFileProvider(name)
    val midFileLazy = lazy {
        MidiFile(this, name)
    }

    /**
     * Stays true while a MIDI request is in progress, so repeated downloadMidi calls skip the
     * request; it is reset after the response or after an IOException.
     */
    var downloadStarted = false

    // The header's second part: the pack's tempo
    val duration: String get() = "$version BPM"

    var isPreview = false

    @Synchronized
    fun updatePurchaseState(context: Context) {
        try {
            if (paidState.value == AdStatus.PAID || paidState.value == AdStatus.AD) {
                if (AppPrefs.hasReward(context, name)) {
                    if (paidState.value == AdStatus.PAID) paidState.value = AdStatus.BOUGHT
                    else paidState.value = AdStatus.FREE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startPreload(context: Context) {
        // compareAndSet claims the flag atomically, so a call made while a preload is running
        // returns without launching another.
        if (!isLoaded && !isDownloading && preloading.compareAndSet(false, true))
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    getBitmap(context)
                    // updatedAt, read by launchPack: once known it is not asked again on later binds
                    if (updatedAt == 0L) PackLoader.checkPackUpdate(this@Pack, name, w0_2.n())
                    // isLoaded is only true if the decode actually left a bitmap in the holder.
                    isLoaded = hasCachedBitmap()
                } finally {
                    // The flag is released in finally so a failed decode or update check still
                    // allows a later preload.
                    preloading.set(false)
                }
            }
    }

    fun hasCachedBitmap(): Boolean = lock.value.get() != null

    // Decodes image.png (downloaded first when missing) into the cover holder
    suspend fun getBitmap(context: Context): Bitmap? {
        PackLoader.decodeCachedImage(this, "$name/${Pack2.IMAGE}", imageFile.resolve(context), w0_2.n())
        // Returns whatever the holder contains after decoding, so the result is null when decoding
        // produced nothing.
        return lock.value.get()
    }

    /**
     * Builds a path only; the file is neither created nor checked, e.g. "intro" gives intro.mid in
     * the pack directory.
     */
    fun getMidiFile(context: Context, nameWithoutExtension: String): File {
        val fileDir = Pack2.getPackDir(context, name)
        return File(fileDir, "$nameWithoutExtension.mid")
    }

    fun setAsViewed(viewed: Boolean) {
        val prefs = AppPrefs.getPreferences(RalnoVik.appContext)
        // Copied because the set returned by SharedPreferences must not be modified in place.
        val names = HashSet(prefs.getStringSet(VIEWED, null) ?: emptySet())
        // add and remove report whether the set changed, so marking an already viewed pack writes
        // nothing.
        val changed = if (viewed) names.add(name) else names.remove(name)
        if (changed) prefs.edit().putStringSet(VIEWED, names).apply()
    }

    // Downloads the MIDI file once when no local copy exists; returns whether it existed before
    suspend fun downloadMidi(context: Context): Boolean {
        // The existence flag is taken before downloading, so a first call on a missing file
        // returns false even when the download succeeds.
        val midiFile = midFileProvider.getFile(context)
        val exists = midiFile.exists()
        try {
            if (!exists && !downloadStarted) {
                downloadStarted = true
                val api = w0_2.n().service
                val response = api.loadMIDI(name)
                if (response.isSuccessful) {
                    try {
                        midFileProvider.getFile(context).createNewFile()
                        val dest = FileOutputStream(midFileProvider.getFile(context))
                        dest.use {
                            it.write(response.body()?.bytes())
                        }
                    } catch (e: IOException) {
                        // A partly written file is deleted so the next call sees it as missing and
                        // tries again.
                        midFileProvider.getFile(context).delete()
                        e.printStackTrace()
                    }
                }
                // The body is closed whether or not the response was successful.
                response.body()?.close()
                downloadStarted = false
            }
        } catch (e: IOException) {
            // Resetting here lets a later call retry after a failed request.
            downloadStarted = false
            e.printStackTrace()
        }
        return exists
    }

    // Takes the most saturated of four downscaled pixels as the pack color
    val dominantColor: Int get() {
        var c: Int
        // Without a cached bitmap, the default black is returned and colorCached stays false, so a
        // call made after decoding computes the real color.
        if (!colorCached) {
            if (lock.value.get() != null) {
                val b = lock.value.get()!!
                // With filtering off, each of the four pixels is one sampled source pixel per
                // quadrant rather than an average.
                val s = Bitmap.createScaledBitmap(b, 2, 2, false)
                // Index it maps to (x, y) as 0→(0,0), 1→(1,0), 2→(0,1), 3→(1,1).
                val arr = Array(4) {
                    val x = it % 2
                    val y = it / 2
                    val pixel = s.getPixel(x, y)
                    val hsv = FloatArray(3)
                    val r = Color.red(pixel) / 255f
                    val g = Color.green(pixel) / 255f
                    val b = Color.blue(pixel) / 255f
                    val max = if (r > g) {
                        if (r > b) r else b
                    } else {
                        if (g > b) g else b
                    }
                    val min = if (r < g) {
                        if (r < b) r else b
                    } else {
                        if (g < b) g else b
                    }
                    // The array named hsv holds hue, saturation and lightness in HSL form, each
                    // from 0 to 1; lightness is (max + min) / 2.
                    val c2 = max + min
                    hsv[2] = c2 / 2
                    if (max == min) {
                        hsv[1] = 0f
                        hsv[0] = 0f
                    } else {
                        val c3 = max - min
                        // Saturation uses a different denominator above half lightness; for pure
                        // red (1, 0, 0), l = 0.5 and s = 1 / 1 = 1.
                        hsv[1] = (if (hsv[2] > 0.5f) {
                            c3 / (2 - max - min)
                        } else {
                            c3 / c2
                        })
                        // The hue is found in sixths from whichever channel is largest and divided
                        // by 6 below; pure red gives (0 - 0) / 1 + 0 = 0.
                        if (max == r) {
                            hsv[0] = ((g - b) / c3 + (if (g < b) 6 else 0))
                        } else if (max == g) {
                            hsv[0] = ((b - r) / c3 + 2)
                        } else if (max == b) {
                            hsv[0] = ((r - g) / c3 + 4)
                        }
                        hsv[0] /= 6f
                    }
                    hsv
                }
                // On a tie in saturation the earlier sample is kept, starting with the top-left
                // pixel.
                var vibrant = arr[0]
                for (i in 1..3)
                    if (arr[i][1] > vibrant[1]) vibrant = arr[i]
                val (h, s2, l) = vibrant
                val red: Float
                val green: Float
                val blue: Float
                // The chosen HSL sample is converted back to RGB, so the result is that sample's
                // own color; zero saturation gives gray at its lightness.
                if (s2 == 0f) {
                    red = l
                    green = l
                    blue = l
                } else {
                    val q = if (l < 0.5f) l * (1 + s2) else l + s2 - l * s2
                    val p = 2 * l - q
                    red = ColorBlender.hueToRgb(p, q, h + 1f / 3)
                    green = ColorBlender.hueToRgb(p, q, h)
                    blue = ColorBlender.hueToRgb(p, q, h - 1f / 3)
                }
                // Channels are truncated, e.g. 0.5 * 255 = 127.5 becomes 127.
                c = Color.rgb((red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
                colorCache.value = c
                colorCached = true
            }
        }
        return colorCache.value
    }

    fun billing(): PackData {
        return packDataLazy.value
    }

}
