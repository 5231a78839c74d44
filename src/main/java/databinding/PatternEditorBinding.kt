/*
 * Holds every view of the pattern editor sheet as a plain JVM field, each one passed in through
 * the constructor. The three fields after the constructor are second names for views the binding
 * already holds. They point at the same objects as playText, recyclerScroll and patternGroup, so
 * whatever is done through either name happens to one view.
 */
package databinding

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.calnebex.core.components.font.AppFontTextView
import com.calnebex.ralnovik.components.PlayableButton
import com.calnebex.ralnovik.components.SelectorLinearLayout
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler
import com.calnebex.ralnovik.components.recycler.scroll.RecyclerScroll
import com.calnebex.ralnovik.components.slider.VolumeRect

/**
 * Views of res/layout/bottom_sheet_pattern.xml (PatternEditorSheet), in the order the sheet binds
 * them. The glue classes (app.editor, ClickHandler) also name playText "titleView", recyclerScroll
 * "patternView" and patternGroup "patternSelector".
 */
class PatternEditorBinding(
    @JvmField val handle: View,
    @JvmField val fxRecycler: PatternRecycler,
    @JvmField val patternRecycler: PatternRecycler,
    @JvmField val patternGroup: SelectorLinearLayout,
    @JvmField val playButton: PlayableButton,
    @JvmField val playLayout: LinearLayout,
    @JvmField val playText: AppFontTextView,
    @JvmField val recyclerScroll: RecyclerScroll,
    @JvmField val settingsIcon: ImageButton,
    @JvmField val settingsButton: LinearLayout,
    @JvmField val settingsText: AppFontTextView,
    @JvmField val volume: VolumeRect
) {
    /**
     * Each alias is a val copied once from its constructor parameter. The alias and its original
     * stay the same reference for the binding's whole life.
     */
    @JvmField val titleView: AppFontTextView = playText
    @JvmField val patternView: RecyclerScroll = recyclerScroll
    @JvmField val patternSelector: SelectorLinearLayout = patternGroup
}
