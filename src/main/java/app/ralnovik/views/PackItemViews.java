/*
 * Keeps typed references to the views of one pack item, so callers can reach each view without
 * searching the layout again. Each field is final and the constructor sets it once; the class has
 * no other behaviour.
 */
package app.ralnovik.views;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnebex.ralnovik.components.BlurPackImageFrameLayout;
import com.calnebex.ralnovik.components.TimeCounterLoader;
import com.calnebex.ralnovik.components.packview.PackView;
import com.calnebex.core.components.font.AppFontTextView;

public final class PackItemViews {

    public final BlurPackImageFrameLayout blurredCover;
    public final ImageView coverImage;
    public final AppFontTextView nameView;
    public final AppFontTextView authorView;
    public final AppFontTextView sizeView;
    public final AppFontTextView countView;
    public final AppFontTextView titleView;
    public final AppFontTextView ownerView;
    public final AppFontTextView dateView;
    public final ImageView badgeImage;
    public final FrameLayout topFrame;
    public final FrameLayout bottomFrame;
    public final PackView packView;
    public final LinearLayout infoLayout;
    public final TimeCounterLoader timeLoader;

    /**
     * The parameter order differs from the field order, and seven parameters share the type
     * AppFontTextView (nameView, authorView, sizeView, countView, titleView, ownerView, dateView),
     * so swapped arguments still compile and put text in the wrong view; callers must match this
     * signature position by position.
     */
    public PackItemViews(BlurPackImageFrameLayout root, AppFontTextView nameView, ImageView coverImage,
            AppFontTextView authorView, AppFontTextView sizeView, BlurPackImageFrameLayout blurredCover,
            AppFontTextView countView, FrameLayout topFrame, FrameLayout bottomFrame, AppFontTextView titleView,
            AppFontTextView ownerView, LinearLayout infoLayout, TimeCounterLoader timeLoader, PackView packView,
            AppFontTextView dateView, ImageView badgeImage) {
        this.nameView = nameView;
        this.coverImage = coverImage;
        this.authorView = authorView;
        this.sizeView = sizeView;
        this.countView = countView;
        this.blurredCover = blurredCover;
        this.timeLoader = timeLoader;
        this.titleView = titleView;
        this.ownerView = ownerView;
        this.dateView = dateView;
        this.badgeImage = badgeImage;
        this.packView = packView;
        this.topFrame = topFrame;
        this.bottomFrame = bottomFrame;
        this.infoLayout = infoLayout;
    }
}
