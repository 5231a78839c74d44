package com.calnebex.ralnovik.components;

import q5.CacheEntry;

import P2.CheckedChangeListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class BottomNavigation extends RadioGroup {
    public final static int DEFAULT_INDEX = 0;
    public CacheEntry selectAction;

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs for every child, whether inflated from XML or added in code.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // Проверяем, является ли добавленный элемент RadioButton
        if (child instanceof RadioButton) {
            ((RadioButton) child).setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        }
    }

    public void setSelectAction(CacheEntry action) {
        this.selectAction = action;
    }
}
