/*
 * Shows the dialog that follows a recording made with a pack. onCreate binds the views and reads
 * the pack and duration extras. It wires six SaveAudioClickListener variants to the close, delete,
 * share, pack, cancel and OK buttons, and sets the play and stop actions. When a pack name is
 * present, it either shows the existing output file or hands TagRecordingTask, wrapping
 * SaveFileTask, to w0_2.v on Dispatchers.IO. finish deletes the output unless saved is set, and
 * applyNewName renames the output without overwriting another file.
 */
package com.calnebex.ralnovik.activities

import app.ui.SaveAudioClickListener
import app.ui.SaveAudioFileTask
import app.ui.LazyFactory
import app.ui.SaveFileTask
import app.ui.TagRecordingTask
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.datastore.preferences.protobuf.w0_2
import app.ralnovik.views.PatternSettingsViews
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.PlaytimeLayout
import com.calnebex.ralnovik.components.packview.PackImageFrameLayout
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.ralnovik.ext.Pack
import com.calnebex.core.components.font.AppFontButton
import com.calnebex.core.components.font.AppFontTextView
import control.StopPlaybackAction
import device.DeviceUtils
import kotlinx.coroutines.Dispatchers
import app.billing.PackCatalog
import app.audio.PackPreviewPlayer
import playback.PlaybackAction
import utils.getNameWithoutDots
import com.calnebex.ralnovik.ViewLookup
import android.view.View
import java.io.File

class SaveAudioFileActivity : RalnoVikActivity() {

    /**
     * Both values are built on first use by LazyFactory with index 0 and 1, then cast; a different
     * result type throws ClassCastException at that first access.
     */
    val outputDirectory by lazy { LazyFactory(this, 0)() as File }
    val nameEditText by lazy { LazyFactory(this, 1)() as EditText }

    lateinit var binding: PatternSettingsViews

    /**
     * The produced recording. finish deletes it unless saved is true, and applyNewName moves it.
     */
    var outputFile: File? = null
    var saved = false
    var exported = false
    var pack: Pack? = null
    /**
     * From the duration extra, 0 when absent.
     */
    private var duration = 0

    /**
     * Matches copy suffixes such as " (2)" so that withIndexSuffix can strip them.
     */
    private val duplicateSuffixRegex = " \\(\\d+\\)".toRegex()

    private fun ViewLookup.findChildViewById(id: Int, root: View): View? = find(id, root)

    override fun finish() {
        // Only an existing file is deleted, so finishing before anything was written deletes
        // nothing.
        if (!saved) outputFile?.takeIf { it.exists() }?.delete()
        // A kept recording makes the menu point at the projects tab (MenuActivity.onWindowFocusChanged).
        if (saved) audioSaved = true
        super.finish()
    }

    /**
     * Removes every " (n)" match anywhere in baseName, then appends one. For example,
     * withIndexSuffix(3, "Beat (2)") gives "Beat (3)", and "A (1) B" with index 2 gives "A B (2)".
     */
    fun withIndexSuffix(index: Int, baseName: String): String {
        val cleanBase = baseName.replace(duplicateSuffixRegex, "")
        return "$cleanBase ($index)"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflates the layout and binds its views, failing on the first missing one
        val view = layoutInflater.inflate(2131558475, null, false)
        // Tracks the lookup in progress so that the error message names the missing view.
        var id = 2131361953
        binding = run bind@{
            val cancelButton = ViewLookup.findChildViewById(id, view) as AppFontButton? ?: return@bind null
            id = 2131361984
            val buttonsLayout = ViewLookup.findChildViewById(id, view) as LinearLayout? ?: return@bind null
            id = 2131362082
            val fileNameText = ViewLookup.findChildViewById(id, view) as AppFontTextView? ?: return@bind null
            id = 2131362195
            val progressBar = ViewLookup.findChildViewById(id, view) as ProgressBar? ?: return@bind null
            id = 2131362236
            ViewLookup.findChildViewById(id, view) as LinearLayout? ?: return@bind null
            id = 2131362314
            val okButton = ViewLookup.findChildViewById(id, view) as AppFontButton? ?: return@bind null
            id = 2131362336
            val packImage = ViewLookup.findChildViewById(id, view) as PackImageFrameLayout? ?: return@bind null
            id = 2131362359
            val playButton = ViewLookup.findChildViewById(id, view) as PlayableButton? ?: return@bind null
            id = 2131362364
            val playtimeView = ViewLookup.findChildViewById(id, view) ?: return@bind null
            // The included playtime layout is checked for its own children
            var childId = 2131362378
            // Unlike the outer lookups, a missing child here throws at once and names the child's
            // ID instead of returning null to the outer block. The PlaytimeLayout cast result is
            // discarded.
            run playtime@{
                ViewLookup.findChildViewById(childId, playtimeView) as AppCompatSeekBar? ?: return@playtime null
                childId = 2131362556
                ViewLookup.findChildViewById(childId, playtimeView) as AppFontTextView? ?: return@playtime null
                playtimeView as PlaytimeLayout
            } ?: throw NullPointerException(
                "Missing required view with ID: " + playtimeView.resources.getResourceName(childId)
            )
            id = 2131362400
            val deleteButton = ViewLookup.findChildViewById(id, view) as AppFontButton? ?: return@bind null
            id = 2131362401
            val nameLayout = ViewLookup.findChildViewById(id, view) as LinearLayout? ?: return@bind null
            id = 2131362402
            val nameEdit = ViewLookup.findChildViewById(id, view) as EditText? ?: return@bind null
            id = 2131362424
            val packButton = ViewLookup.findChildViewById(id, view) as AppFontButton? ?: return@bind null
            id = 2131362458
            val shareButton = ViewLookup.findChildViewById(id, view) as AppFontButton? ?: return@bind null
            id = 2131362562
            val closeButton = ViewLookup.findChildViewById(id, view) as ImageButton? ?: return@bind null
            PatternSettingsViews(
                view as LinearLayout, cancelButton, buttonsLayout, fileNameText, progressBar, okButton,
                packImage, playButton, deleteButton, nameLayout, nameEdit, packButton, shareButton, closeButton
            )
        } ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        setContentView(binding.root)
        setFinishOnTouchOutside(false)

        val packName = intent.getStringExtra("pack")
        pack = PackCatalog.findPack(packName)
        // pack may be null when the name is absent or not found by PackCatalog.
        duration = intent.getIntExtra("duration", 0)

        binding.closeButton.setOnClickListener(SaveAudioClickListener(this, 0))
        binding.deleteButton.setOnClickListener(SaveAudioClickListener(this, 1))
        binding.shareButton.setOnClickListener(SaveAudioClickListener(this, 2))
        // Only the catalogue's default pack makes the pack button pulse, through DeviceUtils.pulse
        // with 1500 and 1000.
        if (packName == PackCatalog.defaultPack.name) {
            DeviceUtils.pulse(binding.packButton, 1500, 1000)
        }
        binding.packButton.setOnClickListener(SaveAudioClickListener(this, 3))

        // Looked up after setContentView so that it searches the inflated hierarchy. The result
        // goes to PlaybackAction together with the play button.
        val playableButton = findViewById<PlaytimeLayout>(R.id.dockUsersMovieView)
        val playButton = binding.playButton
        playButton.playAction = PlaybackAction(this, playableButton, playButton)
        playButton.stopAction = StopPlaybackAction()

        binding.cancelButton.setOnClickListener(SaveAudioClickListener(this, 4))
        binding.okButton.setOnClickListener(SaveAudioClickListener(this, 5))

        // Without a pack name the dialog closes. With one, the pack image gets its own PackCatalog
        // lookup.
        if (packName != null) {
            binding.packImage.pack = PackCatalog.findPack(packName)
            val existing = outputFile
            // An output file that already exists is only shown by name; otherwise the recording
            // task runs on Dispatchers.IO through w0_2.v.
            if (existing?.exists() == true) {
                binding.fileNameText.text = existing.getNameWithoutDots()
            } else w0_2.v(
                this,
                Dispatchers.IO,
                TagRecordingTask(packName, this@SaveAudioFileActivity,
                    SaveFileTask(this@SaveAudioFileActivity))
            )
        } else finish()
    }

    override fun onPause() {
        super.onPause()
        // Stops any pack preview when the dialog leaves the foreground.
        PackPreviewPlayer.stop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Denied or empty results for request 112 only show the toast. Every other case, including
        // any other request code, starts SaveAudioFileTask.
        if (requestCode == 112 && (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            Toast.makeText(
                this,
                "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission",
                Toast.LENGTH_LONG
            ).show()
        else w0_2.v(this, Dispatchers.IO, SaveAudioFileTask(this@SaveAudioFileActivity))
    }


    /**
     * Renames the existing output file in outputDirectory to the edited name without overwriting
     * another file. Example: editing the name to "Beat" while Beat.mp3 and Beat (1).mp3 exist
     * tries Beat (1).mp3, then Beat (2).mp3, and moves the file there. If the target equals the
     * current path, nothing changes. If renameTo fails, outputFile keeps the old file and the old
     * name is shown.
     */
    fun applyNewName() {
        var nameToShow = nameEditText.text.toString()

        outputFile?.takeIf { it.exists() }?.let { old ->
            var newFile = File(outputDirectory, "$nameToShow.mp3")
            if (newFile.absolutePath != old.absolutePath) {
                var copyIndex = 1
                while (newFile.exists()) {
                    nameToShow = withIndexSuffix(copyIndex, nameToShow)
                    newFile = File(outputDirectory, "$nameToShow.mp3")
                    copyIndex++
                }
                if (old.renameTo(newFile)) {
                    outputFile = newFile
                }
                binding.fileNameText.text = outputFile!!.getNameWithoutDots()
            }
        }

        // Focus is cleared whether or not a rename happened, including when there is no output
        // file.
        nameEditText.clearFocus()
    }

    /**
     * These fields belong to the class, not an instance, so they outlive a single dialog and are
     * shared by every instance in the process.
     */
    companion object {
        var saveInProgress = false

        /** Set when a recording was kept; MenuActivity then shows the projects hint once. */
        var audioSaved = false
        var lastSaveTime: Long = 0
    }
}
