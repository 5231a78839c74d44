/*
 * One Runnable type that carries a mode, a boolean flag and two untyped objects; run casts the
 * objects to the types its mode expects and forwards them. Mode 0 updates the patterns-touch
 * button and label on the main screen. Modes 1 to 5 and the default branch each pass the flag and
 * both objects to one static method of a library class. The first two constructors differ only in
 * argument order, and the third fixes mode 6, which run handles in its default branch.
 */
package app.ui;

import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.impl.l2_2;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.ironsource.pa;
import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.activities.MainActivity;
import com.calnebex.ralnovik.components.PlayableButton;
import com.calnebex.ralnovik.data.Audio;
import com.calnebex.core.components.font.AppFontTextView;
import com.unity3d.mediation.LevelPlayAdInfo;

import app.ralnovik.views.MainBinding;

import io.appmetrica.analytics.impl.nc;
import io.appmetrica.analytics.locationapi.internal.LocationControllerObserver;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    /**
     * Its runtime type must match the type that the mode's branch casts it to, or run throws
     * ClassCastException; the same holds for extra.
     */
    public final Object target;
    public final Object extra;
    public final boolean flag;

    public DispatchRunnable(boolean flag, Object target, Object extra, int mode) {
        this.mode = mode;
        this.flag = flag;
        this.target = target;
        this.extra = extra;
    }

    public DispatchRunnable(Object target, boolean flag, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
        this.extra = extra;
    }

    public DispatchRunnable(nc owner, LocationControllerObserver observer, boolean flag) {
        this.mode = 6;
        this.target = owner;
        this.extra = observer;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean flag = this.flag;
        Object extra = this.extra;
        Object target = this.target;
        switch (mode) {
            case 0:
                MainBinding mainBinding = (MainBinding) target;
                AppCompatActivity appCompatActivity = (MainActivity) extra;
                MainActivity.Companion companion = MainActivity.companion;
                // The screen changes only while the stored flag equals the current patterns-touch
                // state; if the two differ when run executes, nothing happens.
                if (flag == Audio.instance.getPatternsTouchState()) {
                    PlayableButton playableButton = mainBinding.patternsTouchButton;
                    AppFontTextView appFontTextView = mainBinding.patternsTouchText;
                    playableButton.animateChecked(flag);
                    Resources resources = appCompatActivity.getResources();
                    // True shows the patterns_touch string and false shows no_patterns_touch;
                    // setSelected mirrors the same flag.
                    appFontTextView.setText(resources.getString(flag ? R.string.patterns_touch : R.string.no_patterns_touch));
                    appFontTextView.setSelected(flag);
                    return;
                }
                return;
            case 1:
                com.applovin.impl.c0_2.a((com.applovin.impl.c0_2) target, flag, (Runnable) extra);
                return;
            case 2:
                l2_2.A(flag, (MaxAdRevenueListener) target, (MaxAd) extra);
                return;
            case 3:
                l2_2.H(flag, (MaxAdRequestListener) target, (String) extra);
                return;
            case 4:
                pa.r(flag, (LevelPlayAdInfo) target, (pa) extra);
                return;
            case 5:
                com.ironsource.sdk.controller.v_2.r_2.c((com.ironsource.sdk.controller.v_2.r_2) target, flag, (String) extra);
                return;
            // Mode 6 from the third constructor, and every other unlisted value, reaches this
            // branch.
            default:
                nc.a((nc) target, (LocationControllerObserver) extra, flag);
                return;
        }
    }
}
