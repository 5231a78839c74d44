/*
 * Shows the installed version name and the device name, and attaches a click handler to the action
 * view. The three Lazy fields call findViewById only on their first getValue, so they must not be
 * read before setContentView in onCreate.
 */
package com.calnebex.core.activities;

import kotlin.Lazy;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import clicklisteners.ClickHandler;

import com.calnebex.ralnovik.R;
import com.calnebex.core.CalnebexActivity;

import app.util2.CommonUtils;

import device.DeviceUtils;

public final class ModActivity extends CalnebexActivity {
    public final static int ZERO_VALUE = 0;

    /**
     * The first getValue caches whatever findViewById returns at that moment, so an early read
     * would keep a null for the life of the activity.
     */
    public final Lazy actionView = CommonUtils.createSynchronizedLazy(() -> findViewById(R.id.mod_action));
    public final Lazy versionText = CommonUtils.createSynchronizedLazy(() -> findViewById(R.id.mod_version));
    public final Lazy titleText = CommonUtils.createSynchronizedLazy(() -> findViewById(R.id.mod_device));

    public ModActivity() {
        super(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the getValue calls below, so the lazy lookups find views in this
        // layout.
        setContentView(R.layout.activity_mod);

        ((TextView) this.versionText.getValue()).setText(getVersion());
        ((TextView) this.titleText.getValue()).setText(DeviceUtils.getDeviceName(this));

        ((View) this.actionView.getValue()).setOnClickListener(
                new ClickHandler(this, 21)
        );
    }

    // The installed versionName, or "" when the package can't be read
    private String getVersion() {
        try {
            // Flags of 0 ask only for basic package info, which already carries versionName.
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
