package com.calnebex.ralnovik.components;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.LinkedHashSet;

/**
 * A list of saved renders that can switch into selection mode: its RenderPlayerItem rows add and remove
 * files in selectedFiles. refreshSelection redraws the rows' selection state; exitSelectionMode leaves the
 * mode (and clears the selection).
 */
public abstract class RenderListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public boolean selectionMode;
    public final LinkedHashSet<File> selectedFiles = new LinkedHashSet<>();

    public abstract void refreshSelection();

    public abstract void exitSelectionMode();
}
