/*
 * Coroutine body that refreshes a playtime layout from the shared preview player: the time label
 * gets the current position and the seek bar a matching fill. Each run reads the duration if the
 * layout has none yet, then updates the views only while the player is playing.
 */
package app.ralnovik.ui2;

import android.os.Build;

import androidx.datastore.preferences.protobuf.w0_2;

import app.audio.PreviewPlayer;
import app.audio.PackPreviewPlayer;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.Unit;

import com.calnebex.ralnovik.components.PlaytimeLayout;

public final class PlaytimeUpdateContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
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
        ResultKt.throwOnFailure(it);
        PlaytimeLayout playtimeLayout = this.layout;
        // A zero or negative duration means it is not known yet, so it is read from the media
        // player and kept on the layout for later runs.
        if (playtimeLayout.duration <= 0) {
            playtimeLayout.duration = PackPreviewPlayer.INSTANCE.getMediaPlayer().getDuration();
        }
        PreviewPlayer player = PackPreviewPlayer.INSTANCE;
        int currentPosition = player.getMediaPlayer().getCurrentPosition();
        // If the duration is still not positive, nothing is updated, which also keeps the division
        // below from dividing by zero.
        if (this.layout.duration > 0) {
            PlaytimeLayout playtimeLayout2 = this.layout;
            if (player.isPlaying()) {
                w0_2.x(PlaytimeLayout.timeTextOf(playtimeLayout2), currentPosition);
                // For example 30000 of 120000 ms gives 0.25, which with a seek bar max of 1000
                // sets progress 250.
                float progress = (float) currentPosition / this.layout.duration;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    PlaytimeLayout.progressBarOf(this.layout).setProgress((int) (PlaytimeLayout.progressBarOf(this.layout).getMax() * progress), true);
                } else {
                    PlaytimeLayout.progressBarOf(this.layout).setProgress((int) (PlaytimeLayout.progressBarOf(this.layout).getMax() * progress));
                }
            }
        }
        return Unit.INSTANCE;
    }
}
