package app.ui;

import android.widget.TextView;

import com.calnebex.ralnovik.activities.PaidPack;

import app.ads2.AdsRouter;

import app.ralnovik.views.PackViewHolder;

import app.coroutines2.CoroutineScope;
import app.coroutines2.Scopes;

import app.context.Continuation;

import app.billing.AppPrefs;
import app.data.PrefsStore;

import app.lambdas.SuspendLambda;

import app.functions.Function2;

import app.runtime.Unit;

import app.intrinsics.CoroutineSingletons;

import app.results.ResultHelper;

import app.pack.cache.PackLoader;

import java.util.concurrent.TimeUnit;

/**
 * Updates the reward countdown text once per run. When the reward is ready, it unlocks the pack
 * and cancels its own scope.
 */
public final class CountdownCoroutine extends SuspendLambda implements Function2 {
    public final PackViewHolder binding;
    public final PaidPack pack;
    public Object value;

    public CountdownCoroutine(PackViewHolder packViewHolder, PaidPack paidPack, Continuation continuation) {
        this.binding = packViewHolder;
        this.pack = paidPack;
        super(2, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        CountdownCoroutine countdownCoroutine = new CountdownCoroutine(this.binding, this.pack, continuation);
        countdownCoroutine.value = obj;
        return countdownCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CountdownCoroutine countdownCoroutine = (CountdownCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        countdownCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The scope is the one stored by create, and cancelling it stops further ticks.
        CoroutineScope coroutineScope = (CoroutineScope) this.value;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultHelper.throwOnFailure(obj);
        PrefsStore firstRun = AppPrefs.firstRun;
        // The window is 2700 * 1000 = 2,700,000 ms (45 min) when shouldUseYandex() is false, and 0
        // otherwise. The remaining time is the window minus the time since the last reward. For
        // example, 600,000 ms elapsed leaves 2,100,000 ms.
        long value = ((((!AdsRouter.shouldUseYandex()) ? 1 : 0) * 2700) * 1000L) - (System.currentTimeMillis() - AppPrefs.lastRewardTime.getValue());
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        long hours = timeUnit.toHours(value);
        // This splits the remainder into h:m:s. 2,100,000 ms gives 0 h, 35 min, 0 s.
        long millis = value - TimeUnit.HOURS.toMillis(hours);
        long minutes = timeUnit.toMinutes(millis);
        long seconds = timeUnit.toSeconds(millis - TimeUnit.MINUTES.toMillis(minutes));
        TextView textView = this.binding.timerText;
        Object hoursText = new Long(hours);
        // Values under 10 get a leading "0", so the text reads "00:35:00".
        if (hours < 10) {
            hoursText = PackLoader.prefixed(hours, "0");
        }
        Object minutesText = new Long(minutes);
        if (minutes < 10) {
            minutesText = PackLoader.prefixed(minutes, "0");
        }
        Object secondsText = new Long(seconds);
        if (seconds < 10) {
            secondsText = PackLoader.prefixed(seconds, "0");
        }
        textView.setText(hoursText + ":" + minutesText + ":" + secondsText);
        // Once the reward is ready, the pack is unlocked and the countdown stops.
        if (AppPrefs.isRewardReady()) {
            int i = PaidPack.maxRewardCount;
            this.pack.unlockPack();
            Scopes.cancel(coroutineScope, null);
        }
        return Unit.INSTANCE;
    }
}
