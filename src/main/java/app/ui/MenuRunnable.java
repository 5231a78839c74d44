/*
 * Runnable for the menu screen whose mode picks one of three actions: moving to the UI thread,
 * refreshing the pack list, or showing the menu banner ad.
 */
package app.ui;

import com.calnebex.ralnovik.activities.MenuActivity;

import app.ads2.AdsRouter;

public final class MenuRunnable implements Runnable {
    public final int mode;
    public final MenuActivity activity;

    public MenuRunnable(MenuActivity menuActivity, int mode) {
        this.mode = mode;
        this.activity = menuActivity;
    }

    @Override
    public final void run() {
        int i = this.mode;
        MenuActivity menuActivity = this.activity;
        switch (i) {
            case 0:
                // Mode 0 only reposts itself as mode 1 through runOnUiThread, so when started as
                // mode 0 the adapter refresh runs on the UI thread.
                menuActivity.runOnUiThread(new MenuRunnable(menuActivity, 1));
                return;
            case 1:
                menuActivity.getPackAdapter().refreshItems(menuActivity);
                menuActivity.updateCurrentPack();
                return;
            default:
                // The banner is shown only when this static check returns false.
                if (!androidx.datastore.preferences.protobuf.w0_2.q()) {
                    AdsRouter.INSTANCE.showBannerMenu(menuActivity);
                    return;
                }
                return;
        }
    }
}
