/*
 * Screen that lists promocodes from the shared ApiHolder's store and offers a create button. As in
 * the other screens, the ApiHolder comes from a static weak reference read when the activity
 * object is built, and onCreate finishes at once if it is null. The create button is resolved
 * lazily through ViewFactory index 9, and ClickHandler 24 handles its taps.
 */
package com.calnebex.server.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnebex.ralnovik.R;
import com.calnebex.core.CalnebexActivity;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

import app.server.ApiHolder;
import unnamed.ViewFactory;
import clicklisteners.ClickHandler;
import kotlin.Lazy;
import kotlin.LazyKt;
import unnamed.PromocodesAdapter;

public final class PromocodesControlActivity extends CalnebexActivity {

    public final Lazy createButton;
    
    public final ApiHolder appState = (ApiHolder) PromocodesControlActivity.instanceRef.get();

    @NotNull
    public static WeakReference instanceRef = new WeakReference<>(null);

    public PromocodesControlActivity() {
        super(3, false);
        this.createButton = LazyKt.lazy(new ViewFactory(this, 9));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiHolder appState = this.appState;

        if (appState == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_promocodes_config);

        View createButton = (View) this.createButton.getValue();
        if (createButton != null) {
            createButton.setOnClickListener(new ClickHandler(this, 24));
        }

        RecyclerView recycler = (RecyclerView) this.findViewById(R.id.promocodes_recycler);
        if (recycler != null) {
            recycler.getContext();
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recycler.setLayoutManager(layoutManager);
            // With no item animator, list changes take effect without animation.
            recycler.setItemAnimator(null);
            // appState is non-null here after the check above, and its store backs the adapter.
            recycler.setAdapter(new PromocodesAdapter(this, appState.store));
        }
    }
}
