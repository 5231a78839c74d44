/*
 * Radio button that draws its own icon, tinted with getColor and centred across the width; when it
 * has a label, the icon rises as it becomes checked and the label grows in below it.
 * checkedProgress steps 0.15 toward 1 or 0 on each draw, and the view keeps invalidating itself
 * until it settles. Size, colour and paint are cached on first use, so a drawable swapped in later
 * is still drawn at the first size measured.
 */
package com.calnebex.ralnovik.components.radio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.calnebex.ralnovik.R;


public class RadioButtonNavigator extends RadioButton {

    public final Rect textBounds = new Rect();
    public Integer color = null;
    public Drawable buttonDrawable;
    public Integer buttonWidthCache = null;
    public Integer buttonHeightCache = null;
    public float checkedProgress = 0f;
    public Paint drawablePaint;

    public RadioButtonNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Calls the base method directly, dropping the built-in check mark so only the drawable
        // drawn in onDraw appears.
        super.setButtonDrawable(null);

        if (attrs != null) {

            // Reads android:src; a layout that omits it yields 0, and getDrawable(0) throws
            // Resources.NotFoundException.
            int resource = attrs
                    .getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                            "src",
                            0);

            setButtonDrawable(resource);
        }
    }

    public int getButtonHeight() {

        if (buttonHeightCache == null
                && buttonDrawable != null)
            buttonHeightCache = buttonDrawable.getIntrinsicHeight();

        return buttonHeightCache == null
                ? 0
                : buttonHeightCache;
    }

    public int getButtonWidth() {

        if (buttonWidthCache == null
                && buttonDrawable != null)
            buttonWidthCache = buttonDrawable.getIntrinsicWidth();

        return buttonWidthCache == null
                ? 0
                : buttonWidthCache;
    }

    public int getColor() {

        if (color == null)
            color = getResources().getColor(R.color.White);

        return color;
    }

    public Paint getDrawablePaint() {

        if (drawablePaint == null) {

            drawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            drawablePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/app-font.ttf"));

            drawablePaint.setColor(getColor());
        }

        return drawablePaint;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (buttonDrawable == null)
            return;

        buttonDrawable.setState(getDrawableState());

        // Divisor for the vertical slack: 2 centres the icon and 4 at full check lifts it; e.g.
        // height 100 and icon 40 give top 30 unchecked, 15 checked.
        float offset = 2f;
        if (getText() != null)
            offset += 2f * checkedProgress;

        int imageHeightOffset = (int) ((getHeight() - getButtonHeight()) / offset);
        int imageWidthOffset = (getWidth() - getButtonWidth()) / 2;

        buttonDrawable.setBounds(imageWidthOffset,
                imageHeightOffset,
                getButtonWidth() + imageWidthOffset,
                getButtonHeight() + imageHeightOffset);

        // The shop tab stays opaque; others run from alpha 55 unchecked to 255 fully checked.
        if (getText() != null
                && getText().equals(getContext().getResources().getString(R.string.shop)))
            buttonDrawable.setAlpha(255);
        else
            buttonDrawable.setAlpha((int) (200f * checkedProgress + 55f));

        buttonDrawable.draw(canvas);

        if (getText() == null)
            return;

        // Stepped after the icon is drawn, so the icon lags one frame; from 0 it reaches 1 in
        // seven draws.
        if (isChecked())
            checkedProgress = Math.min(checkedProgress + 0.15f, 1f);
        else
            checkedProgress = Math.max(checkedProgress - 0.15f, 0f);

        if (checkedProgress > 0f) {

            // Text grows to half the icon width; e.g. a 48-px icon gives 24-px text at full
            // progress.
            getDrawablePaint().setTextSize(getButtonWidth() / 2f * checkedProgress);
            getDrawablePaint().setAlpha((int) (255f * checkedProgress));

            String text = String.valueOf(getText());
            getDrawablePaint().getTextBounds(text, 0,
                    getText().length(), textBounds);

            float textWidth = (getWidth() - textBounds.width()) / 2f;

            // The baseline sits one text height below the icon's bottom edge.
            canvas.drawText(String.valueOf(getText()),
                    textWidth,
                    imageHeightOffset + getButtonHeight() + textBounds.height(),
                    getDrawablePaint());

            if (checkedProgress < 1f)
                invalidate();
        }
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {

        // SRC_IN keeps the drawable's shape but replaces its colours with getColor.
        buttonDrawable = drawable;
        if (buttonDrawable != null)
            buttonDrawable.setColorFilter(getColor(), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void setButtonDrawable(int resid) {
        Resources resources = getResources();
        setButtonDrawable(resources.getDrawable(resid, null));
    }
}
