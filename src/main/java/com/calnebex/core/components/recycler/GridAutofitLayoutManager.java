package com.calnebex.core.components.recycler;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import unnamed.RecyclerState;

/**
 * Child layout is left entirely to GridLayoutManager. Because the constructor is protected, only
 * subclasses or this package can create one.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    @Override
    public final void onLayoutChildren(@NotNull RecyclerView.Recycler recycler,
                                              @NotNull RecyclerState state) {
        getWidth();
        getHeight();

        super.onLayoutChildren(recycler, state);
    }

    protected GridAutofitLayoutManager() {
        super(0);
    }
}
