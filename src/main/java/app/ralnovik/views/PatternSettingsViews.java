/*
 * Keeps typed references to the views of a pattern settings screen, each set once by the
 * constructor. getFileNameText, getPackImage and getLoadingView give existing fields under other
 * names. getContentView instead searches root by id on every call.
 */
package app.ralnovik.views;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.components.PlayableButton;
import com.calnebex.ralnovik.components.packview.PackImageFrameLayout;
import com.calnebex.core.components.font.AppFontButton;
import com.calnebex.core.components.font.AppFontTextView;

public final class PatternSettingsViews {

    public final LinearLayout root;
    public final AppFontButton cancelButton;
    public final LinearLayout headerLayout;
    public final AppFontTextView titleView;
    public final ProgressBar loadingBar;
    public final AppFontButton okButton;
    public final PackImageFrameLayout packImageFrame;
    public final PlayableButton playButton;
    public final AppFontButton deleteButton;
    public final LinearLayout contentLayout;
    public final EditText nameInput;
    public final AppFontButton packButton;
    public final AppFontButton shareButton;
    public final ImageButton closeButton;

    /**
     * Five parameters are AppFontButton: cancelButton, okButton, deleteButton, packButton and
     * shareButton. Passing them in the wrong order compiles but wires the wrong button, so keep
     * callers aligned with this signature.
     */
    public PatternSettingsViews(LinearLayout root, AppFontButton cancelButton, LinearLayout headerLayout,
            AppFontTextView titleView, ProgressBar loadingBar, AppFontButton okButton,
            PackImageFrameLayout packImageFrame, PlayableButton playButton, AppFontButton deleteButton,
            LinearLayout contentLayout, EditText nameInput, AppFontButton packButton, AppFontButton shareButton,
            ImageButton closeButton) {
        this.root = root;
        this.cancelButton = cancelButton;
        this.headerLayout = headerLayout;
        this.titleView = titleView;
        this.loadingBar = loadingBar;
        this.okButton = okButton;
        this.packImageFrame = packImageFrame;
        this.playButton = playButton;
        this.deleteButton = deleteButton;
        this.contentLayout = contentLayout;
        this.nameInput = nameInput;
        this.packButton = packButton;
        this.shareButton = shareButton;
        this.closeButton = closeButton;
    }

    /**
     * Same object as the titleView field, so a change made through either name affects one widget.
     */
    public AppFontTextView getFileNameText() {
        return titleView;
    }

    /**
     * Returns the packImageFrame field itself, not a copy or a fresh lookup.
     */
    public PackImageFrameLayout getPackImage() {
        return packImageFrame;
    }

    /**
     * Same ProgressBar as the loadingBar field.
     */
    public ProgressBar getLoadingView() {
        return loadingBar;
    }

    /** Everything but the title bar; hidden while the file is being saved. */
    public View getContentView() {
        // findViewById searches root's subtree on each call and returns null when no descendant
        // has id content_layout; the contentLayout field passed to the constructor is not read
        // here.
        return root.findViewById(R.id.content_layout);
    }
}
