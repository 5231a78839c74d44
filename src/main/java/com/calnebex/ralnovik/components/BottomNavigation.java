/*
 * A RadioGroup that reports the position of the checked RadioButton to a ValueObserver. Each
 * RadioButton added to the group gets a checked listener. The position counts only RadioButton
 * children, so other views in the group do not shift page numbers.
 */
package com.calnebex.ralnovik.components;

import app.observers.ValueObserver;


import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class BottomNavigation extends RadioGroup {
    public final static int DEFAULT_INDEX = 0;
    /**
     * Stays null until setSelectAction is called, and any checks before then are dropped.
     */
    public ValueObserver<Integer> selectAction;

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // Проверяем, является ли добавленный элемент RadioButton
        if (child instanceof RadioButton) {
            ((RadioButton) child).setOnCheckedChangeListener(this::onButtonChecked);
        }
    }

    public void setSelectAction(ValueObserver<Integer> action) {
        this.selectAction = action;
    }

    /**
     * A checked tab reports its page: the position of the button among the group's radio buttons.
     */
    private void onButtonChecked(CompoundButton button, boolean isChecked) {
        // When the selection moves, the previous button fires with isChecked false; ignoring it
        // means each selection is reported once.
        if (!isChecked || selectAction == null) return;
        int page = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == button) {
                // page is the number of RadioButtons before this one. For children [RadioButton,
                // View, RadioButton], checking the last one reports 1.
                selectAction.onChanged(page);
                return;
            }
            if (child instanceof RadioButton) page++;
        }
    }
}
