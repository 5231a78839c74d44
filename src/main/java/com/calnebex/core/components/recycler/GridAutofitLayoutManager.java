/*
 * A GridLayoutManager created with one span that leaves all child layout to the superclass.
 */
package com.calnebex.core.components.recycler;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;


public class GridAutofitLayoutManager extends GridLayoutManager {

    @Override
    public final void onLayoutChildren(@NotNull RecyclerView.Recycler recycler,
                                              @NotNull RecyclerView.State state) {
        getWidth();
        getHeight();

        super.onLayoutChildren(recycler, state);
    }

    /**
     * Protected, so only subclasses or code in the same package create it; the span count starts
     * at 1.
     */
    protected GridAutofitLayoutManager(Context context) {
        super(context, 1);
    }
}
