/*
 * Coroutine body that adds one second to the timer view's record count and posts the split time to
 * the view as a TimerTickRunnable, which sets the text on the UI thread. invoke builds a fresh
 * copy through create and runs it at once, so each call adds exactly one second.
 */
package app.ralnovik.ui2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.Unit;

import com.calnebex.ralnovik.components.TimerTextView;

public final class TimerUpdateContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TimerTextView view;

    public TimerUpdateContinuation(TimerTextView view, Continuation continuation) {
        super(2, continuation);
        this.view = view;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new TimerUpdateContinuation(this.view, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((TimerUpdateContinuation) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object it) {
        ResultKt.throwOnFailure(it);
        TimerTextView timerTextView = this.view;
        timerTextView.setRecordSeconds(timerTextView.getRecordSeconds() + 1);
        int seconds = timerTextView.getRecordSeconds() % 60;
        // Minutes wrap at 60, so hours are dropped: 3725 seconds give 2 minutes and 5 seconds.
        int minutes = (timerTextView.getRecordSeconds() / 60) % 60;
        timerTextView.post(new TimerTickRunnable(timerTextView, minutes, seconds));
        return Unit.INSTANCE;
    }
}
