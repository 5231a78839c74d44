package unnamed;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.calnebex.core.CalnebexActivity;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Kind 22: the window-insets listener of a CalnebexActivity, which keeps the status bar height in topInset.
 * Kind 23: the success listener of the launch update check, handing the result to a BoundTaskCallback.
 */
public final class SwitchCallback implements OnApplyWindowInsetsListener, OnSuccessListener<Object> {
    private final Object target;
    private final int kind;

    public SwitchCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        ((CalnebexActivity) target).topInset = bars.top;
        return insets;
    }

    @Override
    public void onSuccess(Object result) {
        if (kind == 23) {
            ((BoundTaskCallback) target).invoke(result);
        }
    }
}
