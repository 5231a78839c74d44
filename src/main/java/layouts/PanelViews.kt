package layouts

import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.calnebex.core.components.font.AppFontButton

/** The rename dialog's views (layout activity_rename_file, RenameFileActivity). */
class PanelViews(
    @JvmField val root: LinearLayout,
    @JvmField val cancelButton: AppFontButton,
    @JvmField val okButton: AppFontButton,
    @JvmField val nameEdit: EditText,
    @JvmField val closeButton: ImageButton
)
