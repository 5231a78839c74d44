package panels

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.calnebex.core.components.FontTextView
import com.calnebex.core.components.font.AppFontButton
import com.calnebex.core.components.font.AppFontTextView

/**
 * A screen's panel views: on the startup screen (layout activity_startup) the no-internet label, the
 * loading label, the no-internet image and the Retry button; on the main screen the FX panel's effect
 * tabs and XY pad (app.ui.ClickHandler 0, clicklisteners.ClickHandler 1).
 */
class PanelViews {
    lateinit var root: RelativeLayout
    lateinit var progressLabel: AppFontTextView
    lateinit var progressBar: FontTextView
    lateinit var noInternetImage: ImageView
    lateinit var progressButton: AppFontButton
    lateinit var effectSelector: View
    lateinit var effectsPanel: View

    constructor(
        root: RelativeLayout,
        progressLabel: AppFontTextView,
        progressBar: FontTextView,
        noInternetImage: ImageView,
        progressButton: AppFontButton
    ) {
        this.root = root
        this.progressLabel = progressLabel
        this.progressBar = progressBar
        this.noInternetImage = noInternetImage
        this.progressButton = progressButton
    }

    constructor(effectSelector: View, effectsPanel: View) {
        this.effectSelector = effectSelector
        this.effectsPanel = effectsPanel
    }
}
