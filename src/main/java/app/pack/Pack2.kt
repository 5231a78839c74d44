/*
 * Base type for a named pack whose files live in a folder named after the pack under the app's
 * files directory. Each PackFile field picks its file by a kind number (0 base, 1 folder, 2 image,
 * 3 preview, 4 save, 5 voice), and two packs are equal when their names match.
 */
package app.pack

import android.content.Context
import state.ObservableValue
import java.io.File
import java.util.Date

abstract class Pack2(val name: String, val title: String, val version: Int, paidType: AdStatus) {
    var date: Date? = null

    /**
     * Starts from the paid type passed to the constructor.
     */
    val paidState = ObservableValue(paidType)

    val dir = PackFile(this, 1)

    val saveFile = PackFile(this, 4)
    val baseFile = PackFile(this, 0)
    val voiceFile = PackFile(this, 5)
    val imageFile = PackFile(this, 2)
    val previewFile = PackFile(this, 3)

    val lock = BitmapHolder()

    companion object {
        const val BASE = "pack.mp3.base"
        const val VOICE = "voice"
        const val IMAGE = "image.png"
        const val PREVIEW = "preview.mp3"
        const val SAVE = "project.save"
        const val IMPORT = "import"

        // Creates the folder when it is missing; mkdir makes only this last level under filesDir.
        fun getPackDir(context: Context, packName: String): File =
            File(context.filesDir, packName).apply {
                if (!exists()) {
                    mkdir()
                }
            }
    }

    override fun equals(other: Any?): Boolean {
        return other is Pack2 && name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return name
    }
}
