package com.calnebex.ralnovik.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calnebex.core.components.FontTextView;

import unnamed.AudioPlayer;
import unnamed.CancellableJob;
import unnamed.CoroutineContextHolder;
import unnamed.CoroutineLambda;
import unnamed.LaunchedJob;
import unnamed.LazyValue;
import unnamed.PlaytimeLayoutViewGetter;
import unnamed.PlaytimeSeekBarListener;
import unnamed.ViewCoroutines;

public final class PlaytimeLayout extends LinearLayout {

    // Shared by all instances, so only one playtime tracker runs at a time
    public static CancellableJob job = null;
    public final LazyValue progressBar = new LazyValue(new PlaytimeLayoutViewGetter(this, 0));
    public final LazyValue timeText = new LazyValue(new PlaytimeLayoutViewGetter(this, 1));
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

    /**
     * Reads the duration once per start, so it reflects whatever the shared player has loaded at
     * this moment.
     */
    public final void startTracking() {
        duration = AudioPlayer.INSTANCE.mediaPlayer.getDuration();

        LaunchedJob trackingJob = ViewCoroutines.launchRepeating(this, new CoroutineLambda(this, null, 20), CoroutineContextHolder.DEFAULT, 0L, 100L);

        // The new tracker is launched before the old one is cancelled; the static field keeps only
        // the latest, so starting on any row stops the tracker of the previously playing row.
        CancellableJob previousJob = job;
        if (previousJob != null) previousJob.cancel(null);
        job = trackingJob;
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        // Bound here because the seek bar is a child view that can be looked up only after
        // inflation has added it.
        getProgressBar().setOnSeekBarChangeListener(new PlaytimeSeekBarListener(this));
    }
}
