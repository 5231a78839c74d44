package app.ralnovik.views

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.calnebex.core.components.font.AppFontTextView
import com.calnebex.ralnovik.components.BlurPackImageFrameLayout
import com.calnebex.ralnovik.components.TimeCounterLoader
import com.calnebex.ralnovik.components.packview.PackView

/**
 * Views of res/layout/activity_paid_pack.xml (PaidPack). buyButton is the watch-ad button, overlay (with loader)
 * replaces it while the ad loads, downloadButton starts the purchase. topFrame / infoLayout / timeLoader name the
 * same views as in the AdPack screen, for code shared by both.
 */
class PackViewHolder(
    val root: BlurPackImageFrameLayout,
    val rewardText: AppFontTextView,
    val rewardIcon: ImageView,
    val buyLabel: AppFontTextView,
    val footerLabel: AppFontTextView,
    val progressContainer: LinearLayout,
    val cover: BlurPackImageFrameLayout,
    val bpmText: AppFontTextView,
    val buyButton: FrameLayout,
    val downloadButton: FrameLayout,
    val buttonLabel: AppFontTextView,
    val buttonIcon: ImageView,
    val overlay: LinearLayout,
    val loader: TimeCounterLoader,
    val lockIcon: ImageView,
    val priceText: AppFontTextView,
    val packView: PackView,
    val titleText: AppFontTextView,
    val subtitleText: AppFontTextView
) {
    val topFrame: FrameLayout get() = buyButton
    val infoLayout: LinearLayout get() = overlay
    val timeLoader: TimeCounterLoader get() = loader
}
