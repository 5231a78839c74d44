package app.ui;

import com.calnebex.ralnovik.activities.SaveVoiceActivity;
import com.calnebex.ralnovik.data.Audio;

import app.coroutines2.CoroutineScope;

import app.context.Continuation;

import app.lambdas.SuspendLambda;

import app.functions.Function2;

import app.runtime.Unit;

import app.intrinsics.CoroutineSingletons;

import app.results.ResultHelper;

/**
 * Saves the selected voice pattern, then closes the saving screen.
 */
public final class SaveVoiceCoroutine extends SuspendLambda implements Function2 {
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
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultHelper.throwOnFailure(obj);
        Audio audio = Audio.instance;
        SaveVoiceActivity saveVoiceActivity = this.activity;
        // The save must finish before the screen closes. The index is read when the coroutine
        // runs, not when it is created.
        audio.saveVoicePattern(saveVoiceActivity.voiceIndex);
        SaveVoiceActivity.finishSuper(saveVoiceActivity);
        return Unit.INSTANCE;
    }
}
