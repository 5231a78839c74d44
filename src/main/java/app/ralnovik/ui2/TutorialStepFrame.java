/*
 * Tutorial step that reports every touch as unhandled by returning false and, when drawn, runs its
 * action and then calls advance instead of drawing anything.
 */
package app.ralnovik.ui2;

import android.graphics.Canvas;
import android.view.MotionEvent;

import kotlin.jvm.functions.Function0;

import com.calnebex.ralnovik.components.TutorialFrameLayout;

public final class TutorialStepFrame extends TutorialStep {
    public final Function0<?> action;

    public TutorialStepFrame(TutorialFrameLayout frameLayout, Function0<?> action) {
        super(frameLayout);
        this.action = action;
    }

    @Override
    public final boolean onTouch(MotionEvent it) {
        return false;
    }

    @Override
    public final void draw(Canvas canvas) {
        this.action.invoke();
        advance();
    }
}
