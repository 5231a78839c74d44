package com.calnebex.ralnovik.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.data.AppState;

import n7.CloseClickListener;

import x7.BaseActivity;

/**
 * Prompt that offers to open the store page so the user can rate the app.
 */
public class EstimateActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_estimate);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);

        ((TextView) findViewById(R.id.title_text)).setText(getTitle());
        findViewById(R.id.title_close_button).setOnClickListener(new CloseClickListener(this));

        setFinishOnTouchOutside(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * AppState.rated is set and saved only after startActivity returns. If no app can open the
     * link, the call throws and the flag stays unset.
     */
    public void rate(View view) {

        // Opens in its own task, separate from this dialog.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.ralnovik"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        AppState.rated = true;
        AppState.save(this);
        finish();
    }

    /**
     * Dismissing leaves AppState.rated unchanged.
     */
    public void cancel(View view) {
        finish();
    }
}
