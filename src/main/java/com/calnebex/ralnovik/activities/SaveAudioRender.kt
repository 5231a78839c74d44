/*
 * Lets the user pick a folder on shared storage for saving a rendered audio file, while a
 * temporary render file in the app's own Music directory is deleted on each way out of the screen.
 * onCreate builds the render file path, makes sure a records folder exists under the public Music
 * directory and suggests a timestamped name. It then creates FolderAdapter, whose init reads
 * saveButton, so the button must be found first. FolderAdapter owns the current folder and its
 * subdirectory list. onBackPressed and the row click listeners move it through navigateTo, which
 * refreshes the path label, the list and the save button's enabled state together.
 */
package com.calnebex.ralnovik.activities

import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnebex.ralnovik.ext.RalnoVikActivity
import com.calnebex.ralnovik.R
import androidx.recyclerview.widget.DividerItemDecoration
import holders.ButtonHolder
import java.io.File
import java.io.FileFilter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import listeners.ActionClickListener
import listeners.CloseClickListener
import listeners.FolderClickListener

class SaveAudioRender : RalnoVikActivity() {

    companion object {
        /**
         * Row position, after the shift in onBindViewHolder, that stands for the '..' entry
         * leading to the parent folder.
         */
        const val initialIndex = 0
    }

    var saveButton: Button? = null
    var folderAdapter: FolderAdapter? = null
    var fileNameView: TextView? = null
    /**
     * Temporary output in the app-specific Music directory; finish deletes it, so the render has
     * to be used before the activity finishes.
     */
    var renderFile: File? = null
    val folderName: String = "RalnoVikRecords"

    /**
     * Runs on every call to finish, including the early return from onCreate, so each finish
     * deletes the render file.
     */
    override fun finish() {
        this.renderFile?.delete()
        super.finish()
    }

    override fun onBackPressed() {
        // Back first walks up the folder tree and leaves the screen only at the storage root; a
        // null parent falls back to the storage root.
        if (folderAdapter?.hasParentFolder() == true) {
            folderAdapter?.let {
                it.navigateTo(it.currentFolder.parentFile ?: it.externalStorage)
            }
        } else {
            renderFile?.delete()
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_file)

        // Suggested base name from the caller; without it the screen closes at once.
        val supposedFileName = intent.getStringExtra("pack")

        renderFile = File(
            /* parent = */ getExternalFilesDir(/* type = */ Environment.DIRECTORY_MUSIC),
            /* child = */ getString(R.string.file_name)
        )
        // The mkdir result is ignored, so an existing folder and a failed create look the same
        // here; FolderAdapter starts at the storage root if the folder is not found.
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            folderName
        ).mkdir()

        fileNameView = findViewById(R.id.file_name)

        if (supposedFileName == null || fileNameView == null) {
            finish()
            return
        }

        actionBar?.setDisplayHomeAsUpEnabled(true)

        val layoutManager = LinearLayoutManager(/* context = */ this,
            /* orientation = */ RecyclerView.VERTICAL, false)
        layoutManager.orientation = RecyclerView.VERTICAL
        val recycle = findViewById<RecyclerView>(R.id.folders_list)
        recycle.apply {
            this.layoutManager = layoutManager
            addItemDecoration(
                DividerItemDecoration(
                    this.context,
                    layoutManager.orientation
                )
            )
        }

        // The hint appends the current time: a base name 'Beat' at 14:05 on 3 March gives 'Beat
        // 14-05 03Mar'. Locale.ENGLISH keeps the month abbreviation independent of the device
        // language.
        fileNameView?.hint =
            "$supposedFileName ${SimpleDateFormat("HH-mm ddMMM", Locale.ENGLISH).format(
                Calendar.getInstance().time)}"

        saveButton = findViewById(R.id.save_button)

        saveButton?.setOnClickListener(
            ActionClickListener(
                this)
        )

        // Must come after saveButton is assigned, because the adapter's init sets the button's
        // enabled state.
        folderAdapter = FolderAdapter()
        recycle.adapter = folderAdapter

        fileNameView?.hint =
            "$supposedFileName ${SimpleDateFormat("HH-mm ddMMM", Locale.ENGLISH).format(
                Calendar.getInstance().time)}"

        // Replaces the path label with a warning when the starting folder is not writable;
        // navigateTo puts the path back on the next move.
        if (!folderAdapter!!.currentFolder.canWrite()) {
            findViewById<TextView>(R.id.path_text)
                .text = resources.getString(R.string.sry_cant_write)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up in the action bar leaves the screen directly instead of walking up folders as
            // Back does.
            android.R.id.home -> {
                renderFile?.delete()
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Lists only the subdirectories of currentFolder, with an extra '..' row at the top whenever
     * hasParentFolder is true.
     */
    inner class FolderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val fileFilter = FileFilter { file: File ->
            file.isDirectory
        }
        /**
         * Root of shared storage, used as the top of navigation and as the fallback start folder.
         */
        val externalStorage = Environment.getExternalStorageDirectory() ?: File("/storage/emulated/0")

        var currentFolder: File
        var childFolders: Array<File>?

        init {
            // Starts in the records folder under public Music if it is there, otherwise at the
            // storage root.
            val specialFolder = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .listFiles(fileFilter)
                ?.find { it.name == folderName }

            currentFolder = specialFolder ?: externalStorage
            // listFiles returns null when the folder cannot be read, which getItemCount counts as
            // zero rows.
            childFolders = currentFolder.listFiles(fileFilter)

            saveButton?.isEnabled = currentFolder.canWrite()

            findViewById<TextView>(R.id.path_text)?.text = currentFolder.absolutePath
        }

        override fun getItemCount(): Int {
            return (childFolders?.size ?: 0) + if (hasParentFolder()) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Without a parent entry the first row is already a child folder
            val modPosition = position + if (hasParentFolder()) 0 else 1

            // With a parent row, positions 0, 1 and 2 map to '..', child 0 and child 1; without
            // it, position 0 becomes modPosition 1, which is child 0.
            when (modPosition) {
                initialIndex -> {
                    (holder.itemView as Button)
                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_open_folder, 0, 0, 0)
                    (holder.itemView as Button).text = ".."
                    holder.itemView.setOnClickListener(CloseClickListener(this))
                }

                else -> {
                    val itemPosition = modPosition - 1

                    (holder.itemView as Button)
                        .setCompoundDrawablesWithIntrinsicBounds(if (
                            childFolders!![itemPosition]
                                .name.indexOf("Download") >= 0
                        ) R.drawable.ic_person_folder
                        else R.drawable.ic_folder, 0, 0, 0)
                    (holder.itemView as Button).text = childFolders!![itemPosition].name
                    // The listener gets the shifted position, in which child folders start at 1,
                    // not the array index.
                    holder.itemView.setOnClickListener(
                        FolderClickListener(
                            this,
                            modPosition
                        )
                    )
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val button = Button(parent.context)
            button.setBackgroundColor(0)
            button.compoundDrawablePadding = 8
            button.isAllCaps = false
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the list width.
            button.layoutParams = FrameLayout.LayoutParams(-1, -2)
            return ButtonHolder(button)
        }

        /**
         * Compares path strings, not path parts: '/storage/emulated/0/Music' sorts after
         * '/storage/emulated/0' and gives true, while the root itself gives 0 and false.
         */
        fun hasParentFolder() =
            currentFolder.absolutePath.compareTo(externalStorage.absolutePath) > 0

        fun navigateTo(folder: File) {
            // The same path does nothing, so selecting the current folder again neither relists it
            // nor redraws the list.
            if (currentFolder.absolutePath != folder.absolutePath) {
                currentFolder = folder
                childFolders = currentFolder.listFiles(fileFilter)
                findViewById<TextView>(R.id.path_text)
                    .text = currentFolder.absolutePath
                notifyDataSetChanged()
                // Saving is allowed only where the app can write.
                saveButton?.isEnabled = currentFolder.canWrite()
            }
        }
    }

}
