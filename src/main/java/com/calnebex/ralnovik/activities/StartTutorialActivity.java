/*
 * Shows the tutorial start screen with the bundled app font on its texts and buttons; the start
 * button runs ActionClickListener and the cancel button closes the screen. On every resume it
 * reads AppPrefs.tutorialRun, and when that is false it opens MenuActivity and finishes instead.
 */
package com.calnebex.ralnovik.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.calnebex.ralnovik.R;
import app.billing.AppPrefs;

import n7.ActionClickListener;
import n7.CloseClickListener;

import com.calnebex.ralnovik.ext.RalnoVikActivity;

public class StartTutorialActivity extends RalnoVikActivity {

    public static final int INITIAL_STATE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_tutorial);

        // Loaded once and shared by all views below; createFromAsset throws if fonts/app-font.ttf
        // is missing from the assets.
        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/app-font.ttf");

        TextView textView;
        textView = findViewById(R.id.tutorial_text);
        // Every lookup is null-checked, so a layout variant lacking any of these ids still loads
        // and only the views present get the font or listener.
        if (textView != null)
            textView.setTypeface(typeface);

        textView = findViewById(R.id.tutorial_text_0);
        if (textView != null)
            textView.setTypeface(typeface);

        textView = findViewById(R.id.tutorial_text_1);
        if (textView != null)
            textView.setTypeface(typeface);

        textView = findViewById(R.id.tutorial_text_2);
        if (textView != null)
            textView.setTypeface(typeface);

        textView = findViewById(R.id.tutorial_text_3);
        if (textView != null)
            textView.setTypeface(typeface);

        textView = findViewById(R.id.tutorial_text_4);
        if (textView != null)
            textView.setTypeface(typeface);

        Button button;
        button = findViewById(R.id.start_button);
        if (button != null) {
            button.setTypeface(typeface);
            button.setOnClickListener(new ActionClickListener(this));
        }

        button = findViewById(R.id.cancel_button);
        if (button != null) {
            button.setTypeface(typeface);
            button.setOnClickListener(new CloseClickListener(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done in onResume, not onCreate, so the redirect also happens when the user returns to
        // this screen after the flag has been cleared.
        if (!AppPrefs.tutorialRun.getValue()) {
            startActivity(new Intent(this, MenuActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    }
}
