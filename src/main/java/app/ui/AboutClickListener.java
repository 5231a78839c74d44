/*
 * Click handler for the about screen that picks one action by mode: close the activity, or open
 * one of three fixed web pages through DeviceUtils.openUrl.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.calnebex.ralnovik.activities.AboutActivity;

import device.DeviceUtils;

public final class AboutClickListener implements View.OnClickListener {
    public final int mode;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity aboutActivity, int mode) {
        this.mode = mode;
        this.activity = aboutActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        Activity activity = this.activity;
        // Mode 0 finishes the activity, 1 opens the store listing and 2 the privacy page; any
        // other value, negatives included, opens the terms page.
        switch (i) {
            case 0:
                activity.finish();
                return;
            case 1:
                DeviceUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=com.calnebex.ralnovik");
                return;
            case 2:
                DeviceUtils.openUrl(activity, "https://vendor.example/privacy.html");
                return;
            default:
                DeviceUtils.openUrl(activity, "https://vendor.example/terms.html");
                return;
        }
    }
}
