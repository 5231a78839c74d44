/*
 * Runnable posted for the main activity that, by mode, either opens the voice-saving screen for
 * one voice slot or clears that slot's empty-tip flag.
 */
package app.ui;

import android.content.Intent;

import com.calnebex.ralnovik.activities.MainActivity;
import com.calnebex.ralnovik.activities.SaveVoiceActivity;

public final class ActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int index;

    public ActivityRunnable(MainActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int index = this.index;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                MainActivity.Companion companion = MainActivity.Companion;
                // The new screen receives the slot as voice_index and the pack name as pack; the
                // pack name is read when run executes, not when the runnable is built.
                activity.startActivity(new Intent(activity, SaveVoiceActivity.class)
                        .putExtra("voice_index", index)
                        .putExtra("pack", activity.getPackName())
                        .setFlags(268435456));
                return;
            default:
                // Every mode other than 0 lands here; index must lie within emptyTipShown, or this
                // throws ArrayIndexOutOfBoundsException.
                activity.emptyTipShown[index] = false;
                return;
        }
    }
}
