/*
 * Lazy provider for the search screen that returns, by mode, the content FrameLayout, the results
 * RecyclerView, or the boxed is_landscape resource boolean.
 */
package app.ui;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.activities.SearchActivity;

import kotlin.jvm.functions.Function0;

public final class SearchViewProvider implements Function0<Object> {
    public final int mode;
    public final SearchActivity activity;

    public SearchViewProvider(SearchActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        SearchActivity activity = this.activity;
        switch (i) {
            case 0:
                return (FrameLayout) activity.findViewById(R.id.content);
            case 1:
                return (RecyclerView) activity.findViewById(R.id.search_rvResult);
            // Any mode other than 0 or 1 returns a Boolean rather than a view, so a caller's cast
            // must match the mode it built the provider with.
            default:
                return activity.getResources().getBoolean(R.bool.is_landscape);
        }
    }
}
