/*
 * Downloads a pack's audio base while a progress bar and size label track it, then reports the
 * result. onCreate looks the pack up in the catalog, fills in the title and images, and starts a
 * background job that it keeps in downloadJob. The companion's downloadPack streams the response
 * body into the cache in 256 KiB chunks and updates the views on the main thread after each chunk.
 * When free space is short, it first deletes stored pack bases. onDestroy cancels the job and sets
 * destroyed, which stops the copy loop. The outcome goes to a DeferredRunnable on the UI thread.
 */
package com.calnebex.ralnovik.activities

import app.analytics.NameSortComparator
import app.ui.BackPressedCallback
import app.ui.DeferredRunnable
import app.ui.DeletePackFilesJob
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.widget.ProgressBar
import android.widget.TextView
import androidx.datastore.preferences.protobuf.w0_2
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.BlurPackImageFrameLayout
import com.calnebex.ralnovik.components.packview.PackImageFrameLayout
import com.calnebex.ralnovik.ext.RalnoVikPackActivity
import com.calnebex.ralnovik.ext.IRalnoVikAPIService
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.CalnebexActivity
import app.billing.AppPrefs
import app.billing.PackCatalog
import app.audio.PackPreviewPlayer
import analytics.Placement
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadPack : RalnoVikPackActivity(), Placement {

    companion object {
        /**
         * Every path ends with a DeferredRunnable posted to the UI thread. Its flag is true only
         * when the bytes read equal the reported content length. A failed response, a missing body
         * or an IOException posts false.
         */
        suspend fun downloadPack(activity: DownloadPack) {
            try {
                val service = w0_2.n().service as IRalnoVikAPIService
                val response = service.loadPackBase(activity.pack.name)
                if (response.isSuccessful && response.body() != null) {
                    response.body()!!.use {
                    val inputStream = it.byteStream()
                    val bytes = ByteArray(0x40000)
                    var totalRead = 0L
                    val size = response.body()!!.contentLength()

                    withContext(Dispatchers.Main) {
                        updateProgress(activity, 0L, size)
                    }

                    val free = StatFs(Environment.getExternalStorageDirectory().path).availableBytes

                    // Not enough space: delete cached pack bases until the missing amount is freed
                    if (free < size) {
                        // Asks for twice the download size minus the free space. For example, a
                        // 100 MB download with 60 MB free means deleting until 140 MB is gone.
                        var missed = size * 2 - free
                        val files = CalnebexActivity.activeInstance!!.filesDir.listFiles()
                        if (files != null && files.size > 1)
                            // Sorting only runs when there are at least two entries. The deletion
                            // below then follows that order.
                            files.sortWith(NameSortComparator(4))

                        if (files != null) {
                            // Each entry is treated as a directory that may hold a pack base.
                            // Entries without one are skipped, and the loop stops once enough
                            // bytes are counted as freed.
                            for (file in files) {
                                val packMp3 = File(file, "pack.mp3.base")
                                if (packMp3.exists()) {
                                    missed -= packMp3.length()
                                    packMp3.delete()
                                }
                                if (missed <= 0)
                                    break
                            }
                        }
                    }

                    FileOutputStream(File(activity.cacheDir, "pack.mp3.base")).use { fos ->
                        var read = 0
                        // The destroyed flag is set by onDestroy. Checking it before each read
                        // stops the copy soon after the screen goes away, even mid-download.
                        while (!activity.destroyed) {
                            read = inputStream.read(bytes)

                            if (read == -1)
                                break

                            fos.write(bytes, 0, read)

                            // The running total is updated inside the main-thread block. Each
                            // progress call therefore sees the total that includes the chunk just
                            // written.
                            withContext(Dispatchers.Main) {
                                totalRead += read.toLong()
                                updateProgress(activity, totalRead, size)
                            }
                        }
                        fos.flush()
                        fos.close()

                        if (activity.destroyed) {
                            response.body()?.close()
                            // An interrupted download usually has fewer bytes than the content
                            // length, so it is reported with a false flag.
                            activity.runOnUiThread(DeferredRunnable(activity, totalRead == size, 0))
                            return
                        }
                    }
                    response.body()?.close()
                    activity.runOnUiThread(DeferredRunnable(activity, totalRead == size, 0))
                    }
                } else {
                    activity.runOnUiThread(DeferredRunnable(activity, false, 0))
                }
            } catch (e: IOException) {

                e.printStackTrace()
                e.localizedMessage

                activity.runOnUiThread(DeferredRunnable(activity, false, 0))
            }
        }

        fun updateProgress(activity: DownloadPack, totalRead: Long, size: Long) {
            // Dividing by 104857.6 (a tenth of a MiB) and truncating gives one truncated decimal.
            // For example, 5,000,000 bytes becomes 47.68, then 47, then "4.7".
            activity.sizeTextView.text = String.format(Locale.ENGLISH, "%.1f / %.1fMb",
                (totalRead / 104857.6f).toInt() / 10f,
                (size.toFloat() / 104857.6f).toInt() / 10f)
            // Scales bytes read to the bar's max. For example, 25 MB of 100 MB with a max of 1000
            // sets the bar to 250.
            activity.progressBar.progress = (totalRead * activity.progressBar.max / size.toFloat()).toInt()
        }
    }

    lateinit var pack: Pack
    /**
     * Kept so that onDestroy can cancel the job.
     */
    var downloadJob: Job? = null
    var lowStorage = false
    /**
     * Read from the IO coroutine's copy loop and written by onDestroy.
     */
    var destroyed = false

    lateinit var progressBar: ProgressBar
    lateinit var sizeTextView: TextView
    lateinit var packImage: PackImageFrameLayout
    lateinit var blurPackImageFrameLayout: BlurPackImageFrameLayout

    override fun placementName(): String = "DownloadPack"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_downloadpack)

        blurPackImageFrameLayout = findViewById(R.id.background)
        packImage = findViewById(R.id.image)
        progressBar = findViewById(R.id.progress)
        sizeTextView = findViewById(R.id.size)

        AppPrefs.currentPackName.value = packName

        // An unknown pack name finishes the screen straight away, leaving pack uninitialised.
        if ((PackCatalog.payload as Map<*, *>).containsKey(packName)) {
            pack = PackCatalog.findPack(packName)

            findViewById<TextView?>(R.id.title)?.text = pack.title
            findViewById<TextView?>(R.id.version)?.text = "${pack.version} BPM"

            packImage.pack = pack
            blurPackImageFrameLayout.setPack(pack)

            // The job runs on the IO dispatcher under lifecycleScope, so it is also tied to this
            // activity's lifecycle.
            downloadJob = lifecycleScope.launch(Dispatchers.IO, block = DeletePackFilesJob(this))

            onBackPressedDispatcher.addCallback(BackPressedCallback(this, 0))

            // True when less than 20 MiB is free. For example, 15 MiB gives 15 < 20.
            lowStorage = StatFs(Environment.getExternalStorageDirectory().path)
                .availableBytes / 1048576f < 20f
            this.setFinishOnTouchOutside(false)
            return
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()

        downloadJob?.cancel()
        // Clears the ad-pack flag so that the next screen does not act on it.
        AdPack.bindingReady = false

        destroyed = true
    }

    override fun onPause() {
        super.onPause()

        PackPreviewPlayer.stop()
    }
}
