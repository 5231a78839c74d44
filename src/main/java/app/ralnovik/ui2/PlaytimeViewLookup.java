/*
 * Supplies a child view of the playtime layout on demand, the view being picked by the kind fixed
 * at construction.
 */
package app.ralnovik.ui2;

import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

import kotlin.jvm.functions.Function0;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.components.PlaytimeLayout;
import com.calnebex.core.components.font.AppFontTextView;

public final class PlaytimeViewLookup implements Function0<Object> {
    public final int kind;
    public final PlaytimeLayout layout;

    public PlaytimeViewLookup(PlaytimeLayout playtimeLayout, int kind) {
        this.kind = kind;
        this.layout = playtimeLayout;
    }

    // Kind 0 looks up the seek bar, any other kind the time label
    @Override
    public final Object invoke() {
        int i = this.kind;
        View view = this.layout;
        switch (i) {
            case 0:
                // findViewById runs on every call, so nothing is cached here and the result is
                // null if the layout lacks that id.
                return (AppCompatSeekBar) view.findViewById(R.id.playtimeSeekBar);
            default:
                return (AppFontTextView) view.findViewById(R.id.timeTextView);
        }
    }
}
