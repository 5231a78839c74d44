/*
 * Shows one audio file as a list row. setAudioFile either resets the row for null or posts a task
 * for the file to a background HandlerThread that every row shares. onMetadataLoaded then fills in
 * the name, the pack button and the play toggle. Play state is shared through
 * PreviewPlayer.instance, matched by file name, and through the class-level
 * PlaytimeLayout.updateJob; stopPlayback and onPlaybackStarted swap the name text and the playtime
 * layout.
 */
package com.calnebex.ralnovik.components

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.ext.Pack
import app.billing.PackCatalog
import app.audio.PreviewPlayer
import playback.Playback
import app.popup.AnchoredPopup
import app.ralnovik.ui2.RenderPlayerItemTask
import java.io.File

class RenderPlayerItem : LinearLayout {

    /**
     * Child views are looked up on first read, so none of these may be read before the layout's
     * children exist.
     */
    private val openPackButton: Button by lazy { findViewById<Button>(R.id.open_pack_button) }
    private val fileNameText: TextView by lazy { findViewById<TextView>(R.id.file_name_text) }
    private val playtimeLayout: PlaytimeLayout by lazy { findViewById<PlaytimeLayout>(R.id.playtime_layout) }
    private val playableButton: PlayableButton by lazy { findViewById<PlayableButton>(R.id.playable_button) }
    /**
     * The click listener is attached only when this property is first read, which
     * onAttachedToWindow forces.
     */
    private val menuButton: ImageButton by lazy {
        findViewById<ImageButton>(R.id.menu_button).apply {
            setOnClickListener { view -> showPopupMenu(view) }
        }
    }

    var projectNumber: Long? = null
    private var audioFile: File? = null
    /**
     * Read by onMetadataLoaded, so it must be set before that runs; null hides the open-pack
     * button.
     */
    var packId: String? = null
    private var pack: Pack? = null
    private val popupMenu: AnchoredPopup by lazy { AnchoredPopup(context) }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Touch the lazy views so that their setup runs
        playableButton
        menuButton
        openPackButton
    }

    fun setAudioFile(audioFile: File?) {
        // Compares identity, not equality: the same File object is ignored, but an equal File
        // built anew is handled again.
        if (this.audioFile === audioFile) return

        this.audioFile = audioFile
        // A null file clears the stored reference and resets the name and button state on screen.
        if (audioFile == null) {
            pack = null
            openPackButton.visibility = View.GONE
            fileNameText.text = ""
            fileNameText.visibility = View.VISIBLE
            playtimeLayout.visibility = View.GONE
            playableButton.isChecked = false
            return
        }

        // The handler's one thread runs posted tasks one at a time in the order they were posted,
        // across all rows.
        metadataHandler.post(RenderPlayerItemTask(this, audioFile, 1))
    }

    /**
     * Touches views, so it must run on the main thread.
     */
    fun onMetadataLoaded(file: File) {
        if (packId != null) {
            openPackButton.visibility = View.VISIBLE
            pack = PackCatalog.instance.findPack(packId)
        } else {
            openPackButton.visibility = View.GONE
        }

        // File name without its extension
        var name = file.name
        try {
            // Drops the last dot and what follows it: "take.v2.wav" becomes "take.v2", "notes"
            // stays as is, and ".wav" becomes empty.
            name = Regex("[.][^.]+$").replaceFirst(name, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        fileNameText.text = name

        // Matches by name only, so a file of the same name in another folder also shows as
        // playing.
        playableButton.isChecked = file.exists() && PreviewPlayer.instance.playingFileName == file.name
    }

    fun stopPlayback() {
        val file = audioFile ?: return
        val player = PreviewPlayer.instance
        // Does nothing when another file is playing, or none is.
        if (player.playingFileName == file.name) {
            player.stop()
            fileNameText.visibility = View.VISIBLE
            playtimeLayout.visibility = View.GONE
            // The update job is held on the class rather than this row, so this cancels the one
            // shared playtime update job.
            PlaytimeLayout.updateJob?.cancel()
            PlaytimeLayout.updateJob = null
        }
    }

    fun onPlaybackStarted(playback: Playback) {
        fileNameText.visibility = View.GONE
        playtimeLayout.visibility = View.VISIBLE
        playtimeLayout.startUpdates()
    }

    private fun showPopupMenu(view: View?) {
        // Throws if view is null; the menu button's click listener passes the clicked view.
        popupMenu.showAt(Gravity.END or Gravity.CENTER_VERTICAL, view!!)
    }

    companion object {
        private val metadataHandler: Handler

        init {
            val handlerThread = HandlerThread("MetadataGetterThread")
            handlerThread.start()
            metadataHandler = Handler(handlerThread.looper)
        }
    }
}
