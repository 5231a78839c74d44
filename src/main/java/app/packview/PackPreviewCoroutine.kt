/*
 * Starts playback of a pack preview from a coroutine. When the device is offline and the pack's
 * preview file is not on disk, it runs MissingPreviewCoroutine on the main dispatcher and stops.
 * Otherwise it logs a preview-started analytics event with the pack name and creates an Mp3Decoder
 * on a new native handle. It records that handle in a shared per-class counter map, then hands the
 * decoder to PackPreviewPlayer.cacheAndPlay, whose results go to a DispatchLambda for the view.
 */
package app.packview

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import android.util.Pair
import androidx.datastore.preferences.protobuf.w0_2
import app.audio.PackPreviewPlayer
import device.DeviceUtils
import app.natives.NativeRegistry
import callbacks.DispatchLambda
import com.calnebex.ralnovik.components.packview.PackView
import com.calnebex.ralnovik.native_.Mp3Decoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.HashMap

class PackPreviewCoroutine(@JvmField val view: PackView) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val context = view.context

        // The local file is checked only when offline; with a network the code goes straight to
        // playback.
        if (!DeviceUtils.isNetworkAvailable(context)) {
            val pack = view.pack!!
            val previewFile = pack.previewFile
            val packContext = view.context
            if (!((previewFile.resolve(packContext) as File).exists())) {
                val dispatcher = Dispatchers.Default

                withContext(Dispatchers.Main) { MissingPreviewCoroutine(view).invoke(this) }
                return
            }
        }

        val player = PackPreviewPlayer
        val playerContext = view.context
        // Throws if the view has no pack at this point.
        val pack = view.pack!!

        val c = DispatchLambda(this@PackPreviewCoroutine.view, 20)
        val name = pack.name
        val pairs = arrayOf(Pair("preset_id", name))
        AnalyticsLogger.trackEvent(playerContext, AnalyticsEvent.app_preset_preview_started, *pairs)

        val handle = Mp3Decoder.initDecoder()

        val decoder = Mp3Decoder()
        decoder.handle = handle

        // A zero handle is not recorded in the counter map.
        if (handle != 0L) {
            // counts the decoders that share each native handle
            val registry = NativeRegistry.handles
            var counters = registry[Mp3Decoder::class.java] as HashMap<Long, Int>?
            if (counters == null) {
                counters = HashMap()
                registry[Mp3Decoder::class.java] = counters
            }
            val count = counters[handle]
            // The first decoder seen for a handle stores 1, and a second one raises it to 2.
            counters[handle] = if (count != null) count + 1 else 1
        }
        player.cacheAndPlay(scope, playerContext, pack, decoder, w0_2.n()) { c(it) }
    }
}
