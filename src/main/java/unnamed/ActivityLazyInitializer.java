/*
 * Computes one of CalnebexActivity's lazy values on first read: each instance holds an activity
 * and a kind, and invoke switches on the kind to a static helper of the activity or to its
 * resources.
 */
package unnamed;

import com.calnebex.core.CalnebexActivity;

import kotlin.jvm.functions.Function0;

/**
 * The initializers of CalnebexActivity's lazies, chosen by kind: 0 display, 1 cutout, 2 display metrics,
 * 3 safe-area insets, 4 usable screen size.
 */
public final class ActivityLazyInitializer implements Function0<Object> {
    private final CalnebexActivity activity;
    private final int kind;

    public ActivityLazyInitializer(CalnebexActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return CalnebexActivity.getDisplayCompat(activity);
            case 1:
                return CalnebexActivity.getCutoutCompat(activity);
            case 2:
                return activity.getResources().getDisplayMetrics();
            case 3:
                return CalnebexActivity.getSafeInsetsRect(activity);
            // Kind 4 and any number not listed land here, so they all yield the usable size.
            default:
                return CalnebexActivity.getUsableSize(activity);
        }
    }
}
