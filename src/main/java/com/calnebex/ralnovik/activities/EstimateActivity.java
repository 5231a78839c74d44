/*
 * Shows a dialog inviting the user to rate the app, titled with the activity's own title. rate
 * opens the store page for this package as a new task, marks AppPrefs.reviewShown true and
 * finishes; cancel, the close button and a touch outside only close the dialog.
 */
package com.calnebex.ralnovik.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calnebex.ralnovik.R;
import app.billing.AppPrefs;

import n7.CloseClickListener;

import com.calnebex.ralnovik.ext.RalnoVikActivity;

public class EstimateActivity extends RalnoVikActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar is part of the layout: an AppCompat window takes no custom title feature.
        setContentView(R.layout.activity_estimate);

        ((TextView) findViewById(R.id.title_text)).setText(getTitle());
        findViewById(R.id.title_close_button).setOnClickListener(new CloseClickListener(this));

        setFinishOnTouchOutside(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void rate(View view) {

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calnebex.ralnovik"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        // Only the rate path sets this flag; every other way out leaves reviewShown as it was.
        AppPrefs.reviewShown.setValue(true);
        finish();
    }

    public void cancel(View view) {
        finish();
    }
}
