package databinding

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.calnebex.core.components.font.AppFontButton
import com.calnebex.core.components.font.AppFontTextView
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.packview.PackImageFrameLayout

/**
 * Views of res/layout/activity_save_audio_file.xml (SaveAudioFileActivity). headerLayout (the file-name row) and
 * contentLayout (the rename row) swap while the name is edited; loadingView replaces contentView while saving.
 */
class ActivitySaveAudioFileBinding(
    val root: LinearLayout,
    val cancelButton: AppFontButton,
    val headerLayout: LinearLayout,
    val fileNameText: AppFontTextView,
    val loadingView: ProgressBar,
    val okButton: AppFontButton,
    val packImage: PackImageFrameLayout,
    val playButton: PlayableButton,
    val deleteButton: AppFontButton,
    val contentLayout: LinearLayout,
    val nameEdit: EditText,
    val packButton: AppFontButton,
    val shareButton: AppFontButton,
    val closeButton: ImageButton
) {
    val titleView: AppFontTextView get() = fileNameText
    val nameInput: EditText get() = nameEdit

    /** Everything but the title bar (R.id.content_layout); hidden while the file is being saved. */
    val contentView: View = root.findViewById<View>(R.id.content_layout)!!
}
