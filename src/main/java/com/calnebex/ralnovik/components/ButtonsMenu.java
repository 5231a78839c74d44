/*
 * Horizontal bar of equally weighted buttons that cross-fades from one menu to the next. setMenu
 * appends one view per item of the new menu and resets menuProgress to 0; onDraw then slides the
 * older children up and out and the new ones in from below, advancing menuProgress each frame
 * until it reaches 1, when it removes the old children and clears every offset. menu must be a
 * MenuData, since every use casts it.
 */
package com.calnebex.ralnovik.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import a8.OffsetListener;

import n7.ActionClickListener;
import n7.MenuData;

import v2.MenuItem2;

public class ButtonsMenu extends LinearLayout {
    
    public float menuProgress = 1.0f;
    public MenuSource menu;
    public OffsetListener selectAction;
    
    public ButtonsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, and the animation depends on onDraw running.
        setWillNotDraw(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            DisplayCutout displayCutout = ((Activity) getContext())
                    .getWindow().getDecorView()
                    .getRootWindowInsets()
                    .getDisplayCutout();

            if (displayCutout != null) {
                displayCutout.getSafeInsetTop();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (menuProgress < 1.0f) {

            // Old items (at the front) fade out upwards, new items fade in
            for (int i = 0; i < getChildCount() - ((MenuData) menu).items.length; i ++) {

                // Children move a twelfth of their height, in whole pixels; e.g. a 96-px child at
                // progress 0.5 sits 4 px up with alpha 0.5.
                int viewHeight = getChildAt(i)
                        .getHeight()
                        / 12;

                getChildAt(i).setTranslationY(-menuProgress * viewHeight);
                getChildAt(i).setAlpha(1.0f - menuProgress);

            }

            for (int i = ((MenuData) menu).items.length; i < getChildCount(); i ++) {

                int viewHeight = getChildAt(i).getHeight()
                        / 12;

                getChildAt(i).setTranslationY((1.0f - menuProgress) * viewHeight);
                getChildAt(i).setAlpha(menuProgress);

            }

            // Eases toward 1.2, so the value always crosses 1: from 0 it runs 0.2, 0.367, 0.506
            // and passes 1 on the tenth frame.
            menuProgress = 0.2f - menuProgress / 6.0f + menuProgress;

            invalidate();

        } else {

            menuProgress = 1.0f;

            // Old views sit at the front, so trimming index 0 until the count matches leaves
            // exactly the new menu's views.
            while (getChildCount() > ((MenuData) menu).items.length)
                removeViewAt(0);

            for (int i = 0; i < getChildCount(); i ++) {

                getChildAt(i).setTranslationY(0);
                getChildAt(i).setAlpha(menuProgress);

            }
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        invalidate();
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setMenu(MenuSource menu) {

        this.menu = menu;
        menuProgress = 0.0f;
        MenuData menuData = ((MenuData) menu);

        setWeightSum(menuData.items.length);
        setOrientation(LinearLayout.HORIZONTAL);

        // Uses the bar's own layout height, so layout params must be set before setMenu; all
        // children share one LayoutParams of width 0 and weight 1, which splits the width evenly.
        int height = getLayoutParams().height;
        LayoutParams layoutParams = new LayoutParams(0, height, 1.0f);

        for (int i = 0; i < menuData.items.length; i++) {

            MenuItem2 button = menuData.items[i % menuData.items.length];

            // An item supplies at most one ready view, tried as text, image button, then image;
            // failing all, a new ImageButton is made.
            View view = (TextView) button.textView;
            if (view == null) view = (ImageButton) button.imageButton;
            if (view == null) view = (ImageView) button.imageView;
            if (view == null) view = new ImageButton(getContext());

            if (button.iconRes != 0) {

                if (view instanceof ImageView) {
                    
                    ((ImageView) view)
                            .setImageResource(menuData.items[i % menuData.items.length].iconRes);
                }
            }

            view.setBackground(null);
            view.setAlpha(1.0f);

            addView(view, layoutParams);

            // A listener already on the item's view is kept; only views without one get
            // ActionClickListener.
            if (!view.hasOnClickListeners())
                view.setOnClickListener(new ActionClickListener(this));
        }
    }

    public void setSelectAction(OffsetListener selectAction) {

        this.selectAction = selectAction;
    }

    public interface MenuSource {

    }
}
