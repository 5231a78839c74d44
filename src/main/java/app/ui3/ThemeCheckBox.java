/*
 * Checkbox that can tint its button with colors taken from theme attributes. The tint list is
 * built on first use and then cached in themeTintList. setUseMaterialThemeColors applies it or
 * clears the tint. onAttachedToWindow applies it when the flag is set and no tint list is present.
 */
package app.ui3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import compat.CompatCheckBox;

import dialogs.RewardDialog;

public final class ThemeCheckBox extends CompatCheckBox {
    /**
     * A negative attribute means that state must be absent. ColorStateList uses the first row that
     * matches, so this row order must match the color array below.
     */
    public static final int[][] CHECKED_STATES = new int[][] {
            new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };
    
    /**
     * Built once and reused, so theme colors are resolved only on first use.
     */
    public ColorStateList themeTintList;
    public boolean useThemeColors;
    
    private ColorStateList getMaterialThemeColorsTintList() {
        if (themeTintList == null) {
            final var checkedColor = RewardDialog.resolveColor(2130968810, this);
            final var uncheckedColor = RewardDialog.resolveColor(2130968830, this);
            // This color is the base over which the other two are layered at the alphas below.
            final var baseColor = RewardDialog.resolveColor(2130968853, this);
            // one color per entry of CHECKED_STATES, in the same order
            int[] checkboxColorStateListColors = new int[] {
                    RewardDialog.layerColor(1f, baseColor, checkedColor),
                    RewardDialog.layerColor(0.54f, baseColor, uncheckedColor),
                    RewardDialog.layerColor(0.38f, baseColor, uncheckedColor),
                    RewardDialog.layerColor(0.38f, baseColor, uncheckedColor)
            };
            this.themeTintList = new ColorStateList(CHECKED_STATES, checkboxColorStateListColors);
        }
        return themeTintList;
    }
    
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An existing tint list is kept; the theme tint is only applied when none is set.
        if (this.useThemeColors && this.getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }
    
    public void setUseMaterialThemeColors(boolean useThemeColor) {
        useThemeColors = useThemeColor;
        if (useThemeColor) {
            this.setButtonTintList(getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off clears any tint, including one set elsewhere.
            this.setButtonTintList(null);
        }
    }
    
    public ThemeCheckBox(
            @NonNull final Context context,
            @Nullable final AttributeSet attrs
    ) {
        super(context, attrs);
    }
}
