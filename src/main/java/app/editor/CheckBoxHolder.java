/*
 * Holds a BaseSheetLayout owner and an integer index, both fixed at construction, and keeps no
 * other state.
 */
package app.editor;

import android.view.View;

public final class CheckBoxHolder {
    /**
     * Position this holder stands for, passed in by whoever builds it.
     */
    public final int index;
    public final BaseSheetLayout owner;
    
    public CheckBoxHolder(final BaseSheetLayout owner, final int index) {
        this.index = index;
        this.owner = owner;
    }
    
    private final void onPressDown(final View view) {
    }
    
    private final void onPressUp(final View view) {
    }
}
