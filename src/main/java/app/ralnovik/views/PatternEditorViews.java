/*
 * Keeps typed references to the pattern editor's views, each set once by the constructor and
 * exposed as a final field.
 */
package app.ralnovik.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calnebex.ralnovik.components.PlayableButton;
import com.calnebex.ralnovik.components.SelectorLinearLayout;
import com.calnebex.ralnovik.components.recycler.editor.PatternRecycler;
import com.calnebex.ralnovik.components.recycler.scroll.RecyclerScroll;
import com.calnebex.ralnovik.components.slider.VolumeRect;
import com.calnebex.core.components.font.AppFontTextView;

public final class PatternEditorViews {

    public final AppFontTextView titleView;
    public final ImageButton backButton;
    public final PatternRecycler patternRecycler;
    public final PlayableButton playButton;
    public final RecyclerScroll scrollView;
    public final VolumeRect volumeRect;
    public final View overlayView;
    public final SelectorLinearLayout selectorLayout;

    /**
     * The arguments come in an order unlike the field order, with patternRecycler first and
     * volumeRect last, so callers must follow this signature position by position.
     */
    public PatternEditorViews(PatternRecycler patternRecycler, View overlayView, SelectorLinearLayout selectorLayout,
            PlayableButton playButton, LinearLayout firstLayout, AppFontTextView titleView, ImageButton backButton,
            LinearLayout secondLayout, RecyclerScroll scrollView, LinearLayout thirdLayout, VolumeRect volumeRect) {
        this.titleView = titleView;
        this.backButton = backButton;
        this.patternRecycler = patternRecycler;
        this.playButton = playButton;
        this.scrollView = scrollView;
        this.volumeRect = volumeRect;
        this.overlayView = overlayView;
        this.selectorLayout = selectorLayout;
    }
}
