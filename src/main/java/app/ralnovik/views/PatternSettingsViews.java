package app.ralnovik.views;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calnebex.ralnovik.components.PlayableButton;
import com.calnebex.ralnovik.components.packview.PackImageFrameLayout;
import com.calnebex.core.components.font.AppFontButton;
import com.calnebex.core.components.font.AppFontTextView;

/**
 * Immutable holder for the views of the pattern settings screen. Every field is assigned exactly
 * once in the constructor.
 */
public final class PatternSettingsViews {

    public final AppFontButton playButton;
    public final LinearLayout headerLayout;
    public final AppFontTextView titleView;
    public final ProgressBar loadingBar;
    public final AppFontButton deleteButton;
    public final PackImageFrameLayout packImageFrame;
    public final PlayableButton playableButton;
    public final AppFontButton saveButton;
    public final LinearLayout contentLayout;
    public final EditText nameInput;
    public final AppFontButton cancelButton;
    public final AppFontButton confirmButton;
    public final ImageButton closeButton;

    /**
     * Five parameters are AppFontButton: playButton, deleteButton, saveButton, cancelButton and
     * confirmButton. Passing them in the wrong order compiles but wires the wrong button, so keep
     * callers aligned with this signature.
     */
    public PatternSettingsViews(LinearLayout root, AppFontButton playButton, LinearLayout headerLayout,
            AppFontTextView titleView, ProgressBar loadingBar, AppFontButton deleteButton,
            PackImageFrameLayout packImageFrame, PlayableButton playableButton, AppFontButton saveButton,
            LinearLayout contentLayout, EditText nameInput, AppFontButton cancelButton, AppFontButton confirmButton,
            ImageButton closeButton) {
        this.playButton = playButton;
        this.headerLayout = headerLayout;
        this.titleView = titleView;
        this.loadingBar = loadingBar;
        this.deleteButton = deleteButton;
        this.packImageFrame = packImageFrame;
        this.playableButton = playableButton;
        this.saveButton = saveButton;
        this.contentLayout = contentLayout;
        this.nameInput = nameInput;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.closeButton = closeButton;
    }
}
