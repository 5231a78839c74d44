package databinding

import android.widget.LinearLayout
import android.widget.TextView
import com.calnebex.core.components.font.AppFontButton
import com.calnebex.core.components.font.AppFontTextView

/** Views of res/layout/activity_agreement.xml (AgreementActivity). */
class ActivityAgreementBinding(
    val root: LinearLayout,
    val pulseButton: AppFontButton,
    val messageView: TextView,
    val acceptButton: AppFontButton,
    val extraText: AppFontTextView,
    val declineButton: AppFontButton,
    val titleText: AppFontTextView
)
