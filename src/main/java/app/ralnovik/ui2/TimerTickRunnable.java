/*
 * Shows a recording time as mm:ss on the timer view and, once minutes reach 30, shows a failure
 * toast and then calls the view's abort action.
 */
package app.ralnovik.ui2;

import android.widget.Toast;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.components.TimerTextView;

public final class TimerTickRunnable implements Runnable {
    public final int minutes;
    public final int seconds;
    public final TimerTextView view;

    public TimerTickRunnable(TimerTextView view, int minutes, int seconds) {
        this.view = view;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    @Override
    public final void run() {
        // Values under 10 get a leading zero, for example 5 minutes and 7 seconds show as 05:07.
        Object minute = this.minutes > 9 ? Integer.valueOf(this.minutes) : "0" + this.minutes;
        Object second = this.seconds > 9 ? Integer.valueOf(this.seconds) : "0" + this.seconds;
        this.view.setText(minute + ":" + second);
        if (this.minutes > 29) {
            Toast.makeText(this.view.getContext(), this.view.getResources().getString(R.string.record_failed_to), Toast.LENGTH_LONG).show();
            this.view.getAbortAction().invoke();
        }
    }
}
