/*
 * An image button that toggles between two states on each click. Each change of state through
 * setChecked swaps the image, runs playAction or stopAction, and starts the new drawable as an
 * Animatable. Both actions default to EmptyAction instances and the images to the playable_button
 * animations. XML attributes can override the images. animateChecked changes the state and image
 * without running either action.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.calnebex.ralnovik.R;

import actions.EmptyAction;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlayableButton extends ImageButton implements Checkable, View.OnClickListener {

    public static final int defaultId = 0;
    public boolean checked;
    public Function0<Unit> playAction;
    public Function0<Unit> stopAction;
    public int playImage;
    public int stopImage;

    {
        playAction = new EmptyAction<>(8);
        stopAction = new EmptyAction<>(8);
        playImage = R.drawable.playable_button_play_animation;
        stopImage = R.drawable.playable_button_stop_animation;
    }

    public PlayableButton(Context context) {
        super(context);

        setImageResource(R.drawable.ic_play);
        // Clicks go to onClick, which toggles the state.
        setOnClickListener(this);
    }

    public PlayableButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setImageResource(R.drawable.ic_play);
        setOnClickListener(this);
        // Attributes are read after ic_play is set, so attribute index 1 can replace the initial
        // image.
        loadAttributes(attrs, 0, 0);
    }

    public PlayableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setImageResource(R.drawable.ic_play);
        setOnClickListener(this);
        loadAttributes(attrs, defStyleAttr, 0);
    }

    public PlayableButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setImageResource(R.drawable.ic_play);
        setOnClickListener(this);
        loadAttributes(attrs, defStyleAttr, defStyleRes);
    }

    public final void animateChecked(boolean checked) {
        // Repeated calls with the current value do nothing; no action runs in either case.
        if (this.checked != checked) {
            this.checked = checked;
            setImageResource(checked ? playImage : stopImage);
            // The image resource must inflate to an Animatable drawable, or this cast throws.
            Drawable drawable = getDrawable();
            ((Animatable) drawable).start();
        }
    }

    /** Ends a tutorial pulse on this button: it settles back to its rest size and full alpha. */
    public final void fadeOutTutorial() {
        animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(300L).start();
    }

    public final void loadAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (attrs != null) {
            Context context = getContext();
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlayableButton, defStyleAttr, defStyleRes);

            // Indices 0 and 2 override the two state images, keeping the defaults when absent.
            playImage = typedArray.getResourceId(0, playImage);
            stopImage = typedArray.getResourceId(2, stopImage);
            setImageResource(typedArray.getResourceId(1, R.drawable.ic_play));


            typedArray.recycle();
        }
    }

    public final Function0<Unit> getPlayAction() {
        return this.playAction;
    }

    public final Function0<Unit> getStopAction() {
        return this.stopAction;
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public final void onClick(View v) {
        toggle();
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again is ignored, so actions never run twice for one state.
        if (this.checked != checked) {
            this.checked = checked;
            if (checked) {
                setImageResource(playImage);
                // The action runs after the image is swapped and before its animation starts.
                this.playAction.invoke();
            } else {
                setImageResource(stopImage);
                this.stopAction.invoke();
            }

            Drawable d = getDrawable();
            ((Animatable)d).start();
        }
    }

    public final void setPlayAction(Function0<Unit> action) {
        this.playAction = action;
    }

    public final void setPlayImage(int image) {
        playImage = image;
        if (!checked)
            setImageResource(playImage);
    }

    public final void setStopAction(Function0<Unit> action) {
        this.stopAction = action;
    }

    public final void setStopImage(int image) {
        stopImage = image;
        if (checked)
            setImageResource(stopImage);
    }

    @Override
    public final void toggle() {
        // Routes through setChecked so that toggling also fires the matching action.
        setChecked(!checked);
    }
}
