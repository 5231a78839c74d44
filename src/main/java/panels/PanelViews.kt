package panels

import android.widget.ImageView
import android.widget.RelativeLayout
import com.calnebex.core.components.FontTextView
import com.calnebex.core.components.font.AppFontButton
import com.calnebex.core.components.font.AppFontTextView

/**
 * The startup screen's views (layout activity_startup): the no-internet label, the loading label, the
 * no-internet image and the Retry button.
 */
class PanelViews(
    @JvmField val root: RelativeLayout,
    @JvmField val progressLabel: AppFontTextView,
    @JvmField val progressBar: FontTextView,
    @JvmField val noInternetImage: ImageView,
    @JvmField val progressButton: AppFontButton
)
