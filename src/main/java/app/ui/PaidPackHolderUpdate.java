/*
 * Shows the PaidPack screen's countdown to the next reward as HH:MM:SS in the holder's subtitle.
 * Once AppPrefs allows a reward, it unlocks the pack and cancels the scope it runs in. invoke
 * builds a fresh instance through create, which stores the scope in value, then runs the body
 * without suspending.
 */
package app.ui;

import android.widget.TextView;

import com.calnebex.ralnovik.activities.PaidPack;

import app.ads2.AdsRouter;

import app.ralnovik.views.PackViewHolder;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import kotlin.coroutines.Continuation;

import app.billing.AppPrefs;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlin.ResultKt;

import app.pack.cache.PackLoader;

import java.util.concurrent.TimeUnit;

public final class PaidPackHolderUpdate extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PackViewHolder binding;
    public final PaidPack pack;
    public Object value;

    public PaidPackHolderUpdate(PackViewHolder packViewHolder, PaidPack paidPack, Continuation continuation) {
        super(2, continuation);
        this.binding = packViewHolder;
        this.pack = paidPack;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        PaidPackHolderUpdate countdownCoroutine = new PaidPackHolderUpdate(this.binding, this.pack, continuation);
        // invokeSuspend reads this scope back so it can cancel it after the unlock.
        countdownCoroutine.value = obj;
        return countdownCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        PaidPackHolderUpdate countdownCoroutine = (PaidPackHolderUpdate) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // The body never suspends, so calling it directly with Unit runs it to completion.
        countdownCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope coroutineScope = (CoroutineScope) this.value;
        ResultKt.throwOnFailure(obj);
        // The cooldown is 2700 s when AdsRouter does not use Yandex and 0 when it does, minus the
        // time since the last reward. Example: with 600000 ms elapsed, 2700000 − 600000 = 2100000
        // ms, which shows as 00:35:00.
        long value = ((((!AdsRouter.shouldUseYandex()) ? 1 : 0) * 2700) * 1000L) - (System.currentTimeMillis() - AppPrefs.INSTANCE.getLastRewardTime().getValue());
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        long hours = timeUnit.toHours(value);
        long millis = value - TimeUnit.HOURS.toMillis(hours);
        long minutes = timeUnit.toMinutes(millis);
        long seconds = timeUnit.toSeconds(millis - TimeUnit.MINUTES.toMillis(minutes));
        TextView textView = this.binding.getSubtitleText();
        Object hoursText = new Long(hours);
        // Values under 10 get a leading zero so each field shows two digits.
        if (hours < 10) {
            hoursText = "0" + hours;
        }
        Object minutesText = new Long(minutes);
        if (minutes < 10) {
            minutesText = "0" + minutes;
        }
        Object secondsText = new Long(seconds);
        if (seconds < 10) {
            secondsText = "0" + seconds;
        }
        textView.setText(hoursText + ":" + minutesText + ":" + secondsText);
        if (AppPrefs.canShowReward()) {
            int i = PaidPack.maxRewardCount;
            // Cancelling the scope ends the coroutines running in it, so the countdown stops after
            // the unlock.
            this.pack.unlockPack();
            CoroutineScopeKt.cancel(coroutineScope, null);
        }
        return Unit.INSTANCE;
    }
}
