/*
 * Opens the loading screen's pack and project in the native engine, then finishes the screen. If
 * the pack fails to open, its files and its downloaded entry are removed. Otherwise the project
 * file is filled from a saved project or from the pack's MIDI, which is downloaded first when
 * absent, and an audio player is created. The cancelled, paused and finishing flags and two locks
 * decide how long it waits and whether the main screen opens.
 */
package app.ui

import analytics.AnalyticsEvent
import analytics.AnalyticsLogger
import app.ads2.AdsRouter
import app.billing.AppPrefs
import com.calnebex.ralnovik.activities.LoadingActivity
import com.calnebex.ralnovik.data.NetMemory
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadProjectCoroutine(val activity: LoadingActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Runtime.getRuntime().gc()
        val basePath = activity.pack.baseFile.resolve(activity).absolutePath
        val voicePath = activity.pack.voiceFile.resolve(activity).absolutePath
        if (!NetMemory.INSTANCE.openPackBase(basePath, voicePath)) {
            AnalyticsLogger.trackEvent(activity.applicationContext, AnalyticsEvent.failed_to_load_pack)
            NetMemory.INSTANCE.deleteNativeRefs()
            if (activity.pack.baseFile.resolve(activity).exists()) {
                activity.pack.baseFile.resolve(activity).delete()
            }
            // Drop the pack from the downloaded set
            val downloadedPacks = AppPrefs.downloadedPacks
            val name = activity.pack.name
            // Observers are notified only when the name was really in the set.
            if (downloadedPacks.value.remove(name)) {
                downloadedPacks.notifyChanged()
            }
            // Remove the numbered voice files
            for (index in 0 until 4) {
                // The index is appended to the path itself, so a path ending in voice gives voice0
                // through voice3.
                val file = File(activity.pack.voiceFile.resolve(activity).absolutePath + index)
                if (file.exists()) {
                    file.delete()
                }
            }
            activity.setResult(0)
            if (!activity.cancelled) {
                // withContext suspends until CleanupCoroutine is done on the main thread, so
                // finishing waits for it.
                withContext(Dispatchers.Main, CleanupCoroutine(activity))
            }
            activity.finishActivity()
            return
        }
        // A saved project is overwritten only by the MIDI saved for a positive project number; a
        // missing save file or a cancelled load uses the pack's MIDI instead.
        if (activity.pack.saveFile.resolve(activity).exists() && !activity.cancelled) {
            val projectNumber = activity.projectNumber
            if (projectNumber > 0L) {
                val midiFile = activity.pack.getMidiFile(activity, projectNumber.toString())
                if (midiFile.exists()) {
                    midiFile.copyTo(activity.pack.saveFile.resolve(activity), true)
                }
            }
        } else {
            if (!activity.pack.midFileProvider.getFile(activity).exists()) {
                // join holds this coroutine until the download ends, so the check below sees its
                // file.
                scope.launch(block = PackLoadCoroutine(activity)).join()
            }
            if (activity.pack.midFileProvider.getFile(activity).exists()) {
                val result = activity.pack.midFileProvider.getFile(activity)
                result.copyTo(activity.pack.saveFile.resolve(activity), true)
            }
        }
        val path = activity.pack.saveFile.resolve(activity).absolutePath
        NetMemory.INSTANCE.openProject(path)
        if (NetMemory.INSTANCE.createAudioPlayer()) {
            if (!AdsRouter.shouldUseYandex() && !AdsRouter.canShowAds()) {
                // tryLock's result is ignored, so the locks only cap the waiting: up to 5 s here,
                // then up to 6 s on adLock, and loading continues either way.
                activity.loadLock.tryLock(5L, TimeUnit.SECONDS)
            }
            activity.launchPending = true
            activity.adLock.tryLock(6L, TimeUnit.SECONDS)
            // A finishing or paused activity gets no result and no finishActivity call here.
            if (!activity.isFinishing && !activity.paused) {
                if (activity.openPack) {
                    activity.openMainActivity()
                }
                activity.setResult(-1)
                activity.finishActivity()
            }
        } else {
            withContext(Dispatchers.Main, LoadFailureCoroutine(activity))
            NetMemory.INSTANCE.deleteNativeRefs()
            activity.setResult(0)
            activity.finishActivity()
        }
    }
}
