/*
 * Switch listener that writes the new checked state straight into one AppPrefs setting chosen by
 * mode.
 */
package app.ui;

import android.widget.CompoundButton;

import app.billing.AppPrefs;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;

    public SettingsCheckListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            case 0:
                AppPrefs.smartCleanEnabled.setValue(isChecked);
                return;
            // Every mode other than 0, negatives included, writes vibrationEnabled.
            default:
                AppPrefs.vibrationEnabled.setValue(isChecked);
                return;
        }
    }
}
