/*
 * Coroutine body that stores the voice pattern chosen on the save screen and then closes that
 * screen. invoke builds a fresh instance around the same activity and runs it at once.
 * invokeSuspend reads voiceIndex from the activity, has Audio save that slot, then finishes the
 * screen through SaveVoiceActivity.callSuperFinish.
 */
package app.ui;

import com.calnebex.ralnovik.activities.SaveVoiceActivity;
import com.calnebex.ralnovik.data.Audio;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.ResultKt;

public final class SaveVoiceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SaveVoiceActivity activity;

    public SaveVoiceCoroutine(SaveVoiceActivity saveVoiceActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = saveVoiceActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SaveVoiceCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SaveVoiceCoroutine saveVoiceCoroutine = (SaveVoiceCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        saveVoiceCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Audio audio = Audio.INSTANCE;
        SaveVoiceActivity saveVoiceActivity = this.activity;
        // The save runs before the finish; if it throws, the finish call is skipped and the
        // exception leaves invoke.
        audio.saveVoicePattern(saveVoiceActivity.voiceIndex);
        SaveVoiceActivity.callSuperFinish(saveVoiceActivity);
        return Unit.INSTANCE;
    }
}
