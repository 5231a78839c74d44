/*
 * Shows a confirmation dialog whose title, message, icon and both button labels come from the
 * launching intent's extras, and returns the user's choice as an activity result. rate sets
 * RESULT_OK and cancel sets RESULT_CANCELED before finishing; the close button and a touch outside
 * the window end it without a result set here.
 */
package com.calnebex.ralnovik.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnebex.ralnovik.R;

import n7.CloseClickListener;

import com.calnebex.ralnovik.ext.RalnoVikActivity;

public class ConfirmActivity extends RalnoVikActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Callers must supply the keys Title, Text, Icon, CancelText and OkText; with no extras at
        // all this Bundle is null and the lookups below throw.
        Bundle extras = getIntent().getExtras();

        // The title bar is part of the layout: an AppCompat window takes no custom title feature.
        setContentView(R.layout.activity_confirm);

        ((TextView) findViewById(R.id.title_text)).setText(extras.getString("Title"));
        ((TextView) findViewById(R.id.text)).setText(extras.getString("Text"));
        ((ImageView) findViewById(R.id.icon)).setImageResource(extras.getInt("Icon"));

        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setText(extras.getString("CancelText"));

        Button confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setText(extras.getString("OkText"));

        findViewById(R.id.title_close_button).setOnClickListener(new CloseClickListener(this));

        setFinishOnTouchOutside(true);
    }

    public void rate(View view) {

        setResult(RESULT_OK);
        finish();
    }

    public void cancel(View view) {

        setResult(RESULT_CANCELED);
        finish();
    }
}
