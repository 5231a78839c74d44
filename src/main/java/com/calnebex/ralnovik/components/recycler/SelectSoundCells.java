/*
 * Shows one centered row of pad cells for picking a sound from a pack slot, and starts loading
 * each cell's sound. initCells builds the row with six cells, each wired to a release action.
 * bindPack records the pack, slot and variant, grows or shrinks the row to the count the slot
 * needs, and resizes the drawable and the view width. It then cancels pending load jobs and runs
 * slot and load actions over every cell through forEachSoundCell. hasSoundFile checks whether a
 * cell's sound file is on disk for the current binding.
 */
package com.calnebex.ralnovik.components.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.ext.Pack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

import unnamed.AppliedSounds;
import unnamed.CellAction;
import unnamed.CellLoadAction;
import unnamed.CellReleaseAction;
import unnamed.DefaultCallback;
import unnamed.DrawableList;
import unnamed.DrawableView;
import unnamed.EmptySets;
import unnamed.Equality;
import unnamed.LoadCallback;
import unnamed.LoadJob;
import unnamed.PackInfo;
import unnamed.PadCellDrawable;
import unnamed.RecyclerDrawable;
import unnamed.RecyclerOrientation;
import unnamed.ResultHolder;
import unnamed.SizedDrawable;
import unnamed.SlotCellAction;
import unnamed.SoundFiles;
import unnamed.SoundId;
import unnamed.ValueCallback;
import unnamed.ViewDrawable;

public final class SelectSoundCells extends DrawableView {

    public static final int defaultSlot = 0;

    public final int[] padColors = getResources().getIntArray(R.array.PadColors);
    public final int[] patternColors = getResources().getIntArray(R.array.PatternColors);
    public final int[] padTimeColors = getResources().getIntArray(R.array.PadTimeColors);

    /**
     * Number of cell rows built; with one row, every cell has row 0.
     */
    public final int columnCount = 1;

    /**
     * The current cell count per row; bindPack keeps it equal to the real size of each row.
     */
    public int cellsPerRow = 6;

    /**
     * -1 means no slot is bound; bindPack then skips the slot and load actions.
     */
    public int selectedSlot = -1;
    public int variant;

    public PackInfo currentPack = null;

    /**
     * Holds LoadJob values, with nulls allowed; bindPack cancels every job and clears the map
     * before starting new loads.
     */
    public final LinkedHashMap pendingJobs = new LinkedHashMap<>();

    public final ArrayList listeners = new ArrayList<>();

    public ValueCallback previewSemitones = new DefaultCallback(11);

    public ValueCallback onFailed = new DefaultCallback(12);

    public ValueCallback onNetworkFailed = new DefaultCallback(12);

    public AppliedSounds appliedSounds = null;

    public Set usedSounds = EmptySets.EMPTY;

    private RecyclerDrawable getRecycler() {
        return ((RecyclerDrawable) getDrawable());
    }

    public SelectSoundCells(Context context) {
        super(context);
        initCells();
    }

    public SelectSoundCells(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCells();
    }

    public SelectSoundCells(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCells();
    }

    public SelectSoundCells(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCells();
    }

    public final void initCells() {
        RecyclerDrawable recyclerDrawable = new RecyclerDrawable(this);
        recyclerDrawable.setOrientation(RecyclerOrientation.HORIZONTAL);
        recyclerDrawable.canResize = true;

        recyclerDrawable.horizontalMargins.autoStart = false;
        recyclerDrawable.verticalMargins.autoStart = true;
        if (!recyclerDrawable.verticalMargins.autoCenter) {
            recyclerDrawable.verticalMargins.autoCenter = true;
        }
        recyclerDrawable.verticalMargins.autoEnd = false;

        for (int r = 0; r < columnCount; r++) {
            RecyclerDrawable rowRecycler = new RecyclerDrawable(this);
            rowRecycler.canResize = true;
            rowRecycler.growToMaxWidth = false;

            rowRecycler.verticalMargins.autoStart = true;
            if (!rowRecycler.verticalMargins.autoCenter) {
                rowRecycler.verticalMargins.autoCenter = true;
            }
            rowRecycler.verticalMargins.autoEnd = false;

            rowRecycler.horizontalMargins.autoStart = false;

            rowRecycler.setOrientation(RecyclerOrientation.HORIZONTAL);

            // Each cell records its row and column, and its release action gets the same column
            // index.
            for (int c = 0; c < cellsPerRow; c++) {
                PadCellDrawable padCell = new PadCellDrawable(this);
                padCell.row = r;
                padCell.column = c;
                padCell.onRelease = new CellReleaseAction(this, c, padCell, 2);

                rowRecycler.children.add(padCell);
            }
            recyclerDrawable.children.add(rowRecycler);
        }

        setDrawable(recyclerDrawable);
    }

    public final void bindPack(
            Pack pack,
            int slot,
            int variant,
            LoadCallback callback,
            boolean force
    ) {

        // Only slots 0 to 3 keep their variant; any other slot is bound with variant 0, so the
        // repeat check below also compares against 0.
        if (slot < 0 || slot >= 4) {
            variant = 0;
        }

        // Without force, a call with the same pack id, slot and variant does nothing; the id
        // comparison handles a null current pack, but pack itself is dereferenced here and must be
        // non-null.
        if (!force) {
            PackInfo previousPack = currentPack;
            if (Equality.areEqual(
                    previousPack != null ?
                            previousPack.id : null,
                    pack.id
            ) && slot == selectedSlot && variant == this.variant) return;
        }

        selectedSlot = slot;
        this.variant = variant;
        currentPack = pack;

        // Slots 0 to 3 need six cells and slots 4 and 5 need four; any other slot gives 0, which
        // leaves the row size unchanged in both branches below.
        int requiredCount = slot >= 0 && slot < 4 ? 6 :
                (slot == 4 || slot == 5 ? 4 : 0);
        if (requiredCount >= 1 && requiredCount < cellsPerRow) {
            int delta = cellsPerRow - requiredCount;
            cellsPerRow -= delta;

            // Drop the surplus cells from the end of every row
            for (ViewDrawable rowChild : (Iterable<ViewDrawable>) getRecycler().children) {
                if (rowChild instanceof RecyclerDrawable) {
                    DrawableList cells = ((RecyclerDrawable) rowChild).children;
                    int from = cells.size() - 1;
                    // to equals size minus delta; for six cells and a delta of 2, index 5 and then
                    // index 4 are removed, working backwards so the remaining indexes stay valid.
                    int to = (cells.size() - 1) - delta + 1;
                    if (to <= from) {
                        for (int z = from; ; --z) {
                            cells.remove(z);
                            if (z == to)
                                break;
                        }
                    }
                }
            }

            ((RecyclerDrawable) getDrawable())
                    .resize(((SizedDrawable) getDrawable()).width,
                            ((SizedDrawable) getDrawable()).height);

            // The view must already have layout params; its width switches to the small dimension
            // once four or fewer cells remain.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(
                    cellsPerRow > 4 ? R.dimen.selectSoundCellsWidth : R.dimen.selectSoundCellsSmallWidth
            );
            setLayoutParams(layoutParams);

        } else if (requiredCount > cellsPerRow) {
            int delta = requiredCount - cellsPerRow;
            cellsPerRow += delta;

            // Append the missing cells to the end of every row
            int r = 0;
            for (ViewDrawable rowChild : (Iterable<ViewDrawable>) getRecycler().children) {
                if (rowChild instanceof RecyclerDrawable) {
                    DrawableList cells = ((RecyclerDrawable) rowChild).children;
                    int oldSize = cells.size();
                    // New cells continue the column numbering, so growing from four to six adds
                    // columns 4 and 5, each with a matching release action.
                    int to = oldSize - 1 + delta;
                    for (int c = oldSize - 1 + 1; c <= to; c++) {
                        PadCellDrawable padCell = new PadCellDrawable(this);
                        padCell.row = r;
                        padCell.column = c;
                        padCell.onRelease = new CellReleaseAction(this, c, padCell, 2);
                        cells.add(padCell);
                    }
                }
                // r advances for every top-level child, including children that are not recyclers,
                // so it stays equal to the child's position.
                r++;
            }

            ((RecyclerDrawable) getDrawable())
                    .resize(((SizedDrawable) getDrawable()).width,
                            ((SizedDrawable) getDrawable()).height);

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(
                    cellsPerRow > 4 ? R.dimen.selectSoundCellsWidth : R.dimen.selectSoundCellsSmallWidth
            );
            setLayoutParams(layoutParams);
        }

        int slotToLoad = selectedSlot;
        if (slotToLoad != -1) {
            // The slot action runs on every cell first; then the old jobs are cancelled so none
            // outlives this binding before the new loads start.
            forEachSoundCell(new SlotCellAction(this, slotToLoad, 2));
            for (LoadJob job : (Collection<LoadJob>) pendingJobs.values()) {
                if (job != null) job.cancel(null);
            }
            pendingJobs.clear();

            PackInfo loadingPack = currentPack;
            if (loadingPack != null) {
                // One ResultHolder is shared by the load actions of all cells in this call.
                ResultHolder status = new ResultHolder();
                forEachSoundCell(new CellLoadAction(this, status, loadingPack, callback, 1));
            }

            // The view redraws only when a slot is bound; with slot -1 the call still updates the
            // fields and row size but starts no loads.
            invalidate();
        }
    }

    /**
     * Visits cells row by row, in order; every top-level child is cast to RecyclerDrawable, and
     * children of other types inside a row are skipped.
     */
    public final void forEachSoundCell(CellAction callback) {
        for (ViewDrawable row : (Iterable<ViewDrawable>) getRecycler().children) {
            for (ViewDrawable cell : (Iterable<ViewDrawable>) ((RecyclerDrawable) row).children) {
                if (cell instanceof PadCellDrawable) {
                    callback.invoke(cell);
                }
            }
        }
    }

    /**
     * Builds the sound file path from the view's current pack, slot and variant plus the given
     * column; an unbound pack gives false, and a file that exists but is empty also counts as
     * absent.
     */
    public static boolean hasSoundFile(
            SelectSoundCells view,
            int column
    ) {
        PackInfo pack = view.currentPack;
        int variant = view.variant;

        if (pack == null)
            return false;

        File file = SoundFiles.getSoundFile(
                view.getContext(),
                pack,
                view.selectedSlot,
                variant,
                column
        );

        return file.exists() && file.length() > 0L;
    }

    public final AppliedSounds getAppliedSounds() {
        return appliedSounds;
    }

    public final void setAppliedSounds(AppliedSounds value) {
        appliedSounds = value;
    }

    public final ValueCallback getPreviewSemitones() {
        return previewSemitones;
    }

    public final void setPreviewSemitones(ValueCallback value) {
        previewSemitones = value;
    }

    public final ValueCallback getOnFailed() {
        return onFailed;
    }

    public final void setOnFailed(ValueCallback value) {
        onFailed = value;
    }

    public final ValueCallback getOnNetworkFailed() {
        return onNetworkFailed;
    }

    public final void setOnNetworkFailed(ValueCallback value) {
        onNetworkFailed = value;
    }

    public final Set<SoundId> getUsedSounds() {
        return usedSounds;
    }

    public final void setUsedSounds(Set<SoundId> value) {
        usedSounds = value;
    }
}
