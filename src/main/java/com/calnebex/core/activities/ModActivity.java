package com.calnebex.core.activities;

import U6.Lazy;

import V6.VersionNames;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import B6.ClickHandler;

import com.calnebex.ralnovik.R;
import com.calnebex.core.CalnebexActivity;

import app.util2.CommonUtils;

import r5.ViewInitializer;

import y1.DeviceUtils;

/**
 * Screen showing the app version and the device name, with one clickable action view.
 */
public final class ModActivity extends CalnebexActivity {
    public final static int ZERO_VALUE = 0;

    /**
     * Each view is looked up on first access, which here happens only after setContentView.
     */
    public final Lazy actionView = CommonUtils.createSynchronizedLazy(new ViewInitializer(this, 0));
    public final Lazy versionText = CommonUtils.createSynchronizedLazy(new ViewInitializer(this, 1));
    public final Lazy titleText = CommonUtils.createSynchronizedLazy(new ViewInitializer(this, 2));

    public ModActivity() {
        super(true, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lazy views are read, or they would have nothing to find.
        setContentView(R.layout.activity_mod);

        ((TextView) this.versionText.getValue()).setText(VersionNames.getVersion(this));
        ((TextView) this.titleText.getValue()).setText(DeviceUtils.getDeviceName(this));

        ((View) this.actionView.getValue()).setOnClickListener(
                new ClickHandler(this, 21)
        );
    }
}
