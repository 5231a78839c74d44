package app.ralnovik.ui2;

import android.os.Build;

import androidx.datastore.preferences.protobuf.w0_2;

import app.audio.PreviewPlayer;
import app.billing.PremiumBilling;
import app.context.Continuation;
import app.continuations.SuspendLambda;
import app.coroutines2.CoroutineScope;
import app.functions.Function2;
import app.results.ResultHelper;
import app.tasks.ProgressTasks;
import app.units.Unit;

import com.calnebex.ralnovik.components.PlaytimeLayout;

/**
 * One refresh step of the playtime label and seek bar, taken from the shared preview player.
 */
public final class PlaytimeUpdateContinuation extends SuspendLambda implements Function2 {
    public final PlaytimeLayout layout;

    public PlaytimeUpdateContinuation(PlaytimeLayout layout, Continuation continuation) {
        super(2, continuation);
        this.layout = layout;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PlaytimeUpdateContinuation(this.layout, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PlaytimeUpdateContinuation) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object it) {
        ResultHelper.throwIfFailure(it);
        PlaytimeLayout playtimeLayout = this.layout;
        // The duration is fetched again on every step until it is positive, so it is only cached
        // once the player reports one.
        if (playtimeLayout.duration <= 0) {
            playtimeLayout.duration = PremiumBilling.INSTANCE.mediaPlayer.getDuration();
        }
        PreviewPlayer player = PremiumBilling.INSTANCE;
        int currentPosition = player.mediaPlayer.getCurrentPosition();
        // Skipping when the duration is not positive also keeps the division below from dividing
        // by zero.
        if (this.layout.duration > 0) {
            PlaytimeLayout playtimeLayout2 = this.layout;
            if (player.isPlaying()) {
                w0_2.x(PlaytimeLayout.timeTextOf(playtimeLayout2), currentPosition);
                // The float cast keeps integer division from rounding to zero. For example, 30000
                // of 120000 ms gives 0.25, so a max of 1000 gives progress 250.
                float progress = (float) currentPosition / this.layout.duration;
                if (Build.VERSION.SDK_INT >= 24) {
                    ProgressTasks.setSeekProgress(PlaytimeLayout.progressBarOf(this.layout), (int) (PlaytimeLayout.progressBarOf(this.layout).getMax() * progress));
                } else {
                    PlaytimeLayout.progressBarOf(this.layout).setProgress((int) (PlaytimeLayout.progressBarOf(this.layout).getMax() * progress));
                }
            }
        }
        return Unit.INSTANCE;
    }
}
