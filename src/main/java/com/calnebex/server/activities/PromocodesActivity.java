/*
 * Screen for entering and applying a promocode against the shared ApiHolder. Its six views are
 * resolved lazily through ViewFactory with indices 0 to 5. onCreate wires three click handlers,
 * enables the apply button only when the input holds text, and attaches TextWatcherImpl to the
 * input. applyPromocode toggles two views directly when the code is 0 and otherwise runs a
 * PromocodeJob on the IO dispatcher, which reports through ApplyCallback.
 */
package com.calnebex.server.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calnebex.ralnovik.R;
import com.calnebex.core.CalnebexActivity;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

import unnamed.ApplyCallback;
import app.server.ApiHolder;
import androidx.datastore.preferences.protobuf.w0_2;
import kotlinx.coroutines.Dispatchers;
import kotlin.Lazy;
import kotlin.LazyKt;
import clicklisteners.ClickHandler;
import unnamed.PromocodeJob;
import unnamed.TextWatcherImpl;
import unnamed.ViewFactory;

public final class PromocodesActivity extends CalnebexActivity {

    /**
     * Read once, when the object is built, from the static weak reference; if it is null, onCreate
     * finishes the activity.
     */
    public final ApiHolder appState = (ApiHolder) PromocodesActivity.instanceRef.get();

    @NotNull
    public static WeakReference instanceRef = new WeakReference<>(null);

    /**
     * Each Lazy resolves its view on the first getValue and caches it, so the constructor itself
     * looks up no views.
     */
    public final Lazy hiddenView;
    public final Lazy visibleView;
    public final Lazy applyButton;
    public final Lazy codeInput;
    public final Lazy cancelButton;
    public final Lazy submitButton;

    public PromocodesActivity() {
        super(3, false);
        this.hiddenView = LazyKt.lazy(new ViewFactory(this, 0));
        this.visibleView = LazyKt.lazy(new ViewFactory(this, 1));
        this.applyButton = LazyKt.lazy(new ViewFactory(this, 2));
        this.codeInput = LazyKt.lazy(new ViewFactory(this, 3));
        this.cancelButton = LazyKt.lazy(new ViewFactory(this, 4));
        this.submitButton = LazyKt.lazy(new ViewFactory(this, 5));
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.appState == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_promocodes);

        View submitButton = (View) this.submitButton.getValue();
        if (submitButton != null) {
            submitButton.setOnClickListener(new ClickHandler(this, 25));
        }

        Button applyButton = (Button) this.applyButton.getValue();
        if (applyButton != null) {
            applyButton.setOnClickListener(new ClickHandler(this, 26));
        }

        View cancelButton = (View) this.cancelButton.getValue();
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new ClickHandler(this, 27));
        }

        // The button starts disabled unless the input already holds at least one character; a
        // missing input also leaves it disabled.
        Button button = (Button) this.applyButton.getValue();
        if (button != null) {
            EditText codeInput = (EditText) this.codeInput.getValue();

            boolean enabled = false;

            if (codeInput != null) {
                Editable text = codeInput.getText();
                enabled = text != null && text.length() > 0;
            }

            button.setEnabled(enabled);
        }

        EditText codeInput = (EditText) this.codeInput.getValue();
        if (codeInput != null) {
            // Attached after the initial enabled state is set, so later edits go through
            // TextWatcherImpl.
            TextWatcher watcher = new TextWatcherImpl(this);
            codeInput.addTextChangedListener(watcher);
        }
    }

    /**
     * A code of 0 sends no request: apply shows visibleView and hides hiddenView, and false does
     * the reverse. Any other code goes to PromocodeJob on Dispatchers.IO with an ApplyCallback
     * that carries the same apply flag.
     */
    public final void applyPromocode(long code, boolean apply) {
        if (code == 0) {
            View visibility;
            View hiddenView = (View) this.hiddenView.getValue();
            // Each view is checked for null on its own, so a missing view does not stop the other
            // from changing.
            if (hiddenView != null) {
                visibility = hiddenView;
                visibility.setVisibility(apply ? View.GONE : View.VISIBLE);
            }

            View visibleView = (View) this.visibleView.getValue();
            if (visibleView != null) {
                visibility = visibleView;
                visibility.setVisibility(apply ? View.VISIBLE : View.GONE);
            }
        } else {
            ApplyCallback callback = new ApplyCallback(this, apply);
            w0_2.v(this, Dispatchers.getIO(), new PromocodeJob(code, callback));
        }
    }
}
