/*
 * Shows the shared preview player's progress as a seek bar with a time label. Both child views are
 * found lazily on first read and cached, and once inflation finishes the seek bar gets a
 * PlaytimeSeekListener built from this layout. startProgressUpdates reads the player's duration
 * and launches a repeating coroutine on the main dispatcher. The new job is kept in a static
 * field, and any job that any instance started before is cancelled.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calnebex.core.components.FontTextView;

import app.audio.PackPreviewPlayer;
import app.ralnovik.ui2.PlaytimeSeekListener;
import app.ralnovik.ui2.PlaytimeUpdateContinuation;
import app.ralnovik.ui2.PlaytimeViewLookup;
import helpers.CoroutineHelper;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

public final class PlaytimeLayout extends LinearLayout {

    // Shared by all instances, so only one playtime tracker runs at a time
    public static Job playtimeJob = null;
    /**
     * Resolved on first read and then cached; the private getters cast the value, so a view of
     * another type throws ClassCastException on first use.
     */
    public final Lazy<Object> progressBar = LazyKt.lazy(new PlaytimeViewLookup(this, 0));
    public final Lazy<Object> timeText = LazyKt.lazy(new PlaytimeViewLookup(this, 1));
    /**
     * Written only by startProgressUpdates; it stays 0 until the first call.
     */
    public int duration = 0;

    public PlaytimeLayout(Context context) {
        super(context);
    }

    public PlaytimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaytimeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * These static accessors expose the private lazy getters, so the first call from anywhere
     * performs the lookup.
     */
    public static final AppCompatSeekBar progressBarOf(PlaytimeLayout layout) {
        return layout.getProgressBar();
    }

    public static final FontTextView timeTextOf(PlaytimeLayout layout) {
        return layout.getTimeText();
    }

    private AppCompatSeekBar getProgressBar() {
        return (AppCompatSeekBar) progressBar.getValue();
    }

    private FontTextView getTimeText() {
        return (FontTextView) timeText.getValue();
    }

    public final void startProgressUpdates() {
        duration = PackPreviewPlayer.INSTANCE.getMediaPlayer().getDuration();

        // The new job is launched before the old one is cancelled; after the swap, a later call or
        // an outside cancel of playtimeJob stops this one.
        Job trackingJob = CoroutineHelper.launchRepeating(this, new PlaytimeUpdateContinuation(this, null), Dispatchers.getMain(), 0L, 100L);

        Job previousJob = playtimeJob;
        if (previousJob != null) previousJob.cancel(null);
        playtimeJob = trackingJob;
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        // Child views exist only after inflation, so the lazy seek bar is first resolved here
        // rather than in a constructor.
        getProgressBar().setOnSeekBarChangeListener(new PlaytimeSeekListener(this));
    }
}
