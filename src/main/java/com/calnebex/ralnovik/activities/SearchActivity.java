/*
 * Shows a grid of styles that can be searched, filled from the recently used styles or from a
 * named style group passed in the "search" intent extra; without that extra it opens empty with
 * the keyboard up for typing. Typed text goes to a watcher that holds the adapter and the clear
 * button. For non-premium users a banner ad view is placed at the bottom of a lazily created
 * frame, either directly or inside a colored full-width wrapper, and its placement is checked
 * again on each resume. When premium status is reported, the ad is destroyed and the list's bottom
 * padding is reset to zero. Lazy holders supply the frame, the RecyclerView and the ad only when
 * first read.
 */
package com.calnebex.ralnovik.activities;

import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnebex.ralnovik.RalnoVik;
import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.ext.RalnoVikActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ViewUtils;
import unnamed.BannerAd;
import unnamed.ObjectChecks;
import unnamed.EmptyItems;
import unnamed.BillingUpdate;
import unnamed.CapacityUtils;
import unnamed.SortingUtils;
import unnamed.SearchLazyValues;
import unnamed.SearchTextWatcher;
import unnamed.StyleRepository;
import unnamed.SizeUtils;
import unnamed.IndexedRunnable;
import unnamed.LazyValue;
import unnamed.PremiumListener;
import unnamed.StyleAdapter;
import unnamed.PreviewPlayer;
import unnamed.StyleGroup;
import unnamed.TargetClickListener;
import unnamed.AppSettings;
import unnamed.ScreenNamed;
import unnamed.AdPlacement;
import unnamed.AdManager;
import unnamed.IndexedComparator;

public final class SearchActivity extends RalnoVikActivity implements ScreenNamed, PremiumListener {

    public static final int DEFAULT_PADDING = 0;

    /**
     * Lazily yields the FrameLayout that the banner, or its wrapper, is added to at the bottom.
     */
    public final LazyValue frameHolder = new LazyValue(new SearchLazyValues(this, 0));

    /**
     * Puts the banner view into place unless the user is premium. Repeat calls do nothing while
     * the banner still sits in the recorded container.
     */
    public final void attachBanner() {
        if (RalnoVik.billingState.isPremium()) {
            return;
        }
        // Work is needed when no container has been recorded yet or when the banner's parent is no
        // longer that container.
        if (!ObjectChecks.areEqual(getBannerView().getParent(), bannerContainer) || bannerContainer == null) {
            // A view can only have one parent, so the banner is removed from its old parent before
            // addView, which would otherwise throw.
            if (getBannerView().getParent() != null) {
                ViewParent parent = getBannerView().getParent();
                // The getClass() calls in this file act as null checks and throw if the value is
                // null.
                parent.getClass();
                ((ViewGroup) parent).removeView(getBannerView());
            }
            AdManager adManager = AdManager.INSTANCE;
            boolean bannerReady = AdManager.isCompactBanner();
            // In compact mode the banner goes straight into the frame, bottom-centered, and the
            // frame itself becomes the container.
            if (bannerReady) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                // Clears any translation left on the view so that it sits exactly where the
                // gravity puts it.
                getBannerView().setTranslationX(0f);
                getBannerView().setTranslationY(0f);
                {
                    Object value = frameHolder.getValue();
                    value.getClass();
                    ((FrameLayout) value).addView(getBannerView(), layoutParams);
                }
                {
                    Object value = frameHolder.getValue();
                    value.getClass();
                    bannerContainer = (FrameLayout) value;
                }
            } else {
                // Otherwise a full-width wrapper with the app gradient-end color is docked at the
                // bottom, with the banner centered inside it, and the wrapper becomes the
                // container.
                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.gravity = Gravity.CENTER;
                FrameLayout frameLayout = new FrameLayout(this);
                frameLayout.setBackgroundColor(getColor(R.color.AppGradientEnd));
                frameLayout.addView(getBannerView(), layoutParams);
                bannerContainer = frameLayout;
                {
                    Object value = frameHolder.getValue();
                    value.getClass();
                    ((FrameLayout) value).addView(frameLayout, frameLayoutParams);
                }
            }
            View view = getBannerView();
            // Defers follow-up work until the banner view has been laid out.
            ViewUtils.runAfterLayout(new IndexedRunnable(this, 27), view);
        }
    }

    /**
     * Holds the view the banner was last attached to. It is null until the first attach and is
     * compared in attachBanner to detect a lost attachment.
     */
    public FrameLayout bannerContainer;
    public final LazyValue recyclerHolder = new LazyValue(new SearchLazyValues(this, 1));
    public final LazyValue slotHolder = new LazyValue(new SearchLazyValues(this, 2));

    /**
     * Returns the lazily found grid. It throws if the holder yields null.
     */
    public final RecyclerView getRecyclerView() {
        Object value = recyclerHolder.getValue();
        value.getClass();
        return (RecyclerView) value;
    }

    @Override
    public final String getScreenName() {
        return "view_all_screen";
    }

    @Override
    public final void onBillingUpdate(BillingUpdate billingDto) {
        if (RalnoVik.billingState.isPremium()) {
            {
                ((BannerAd) adHolder.getValue()).destroy();
            }
            setBottomPadding(DEFAULT_PADDING);
        }
    }

    @Override
    public final void finish() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            Object systemService = getSystemService(INPUT_METHOD_SERVICE);
            systemService.getClass();
            InputMethodManager inputMethodManager = (InputMethodManager) systemService;
            View currentFocus1 = getCurrentFocus();
            currentFocus1.getClass();
            inputMethodManager.hideSoftInputFromWindow(currentFocus1.getWindowToken(), 0);
        }
        super.finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        StyleAdapter adapter = new StyleAdapter();
        // Starts with no items, so the grid is empty until a list is loaded or the user types.
        adapter.items = EmptyItems.INSTANCE;
        getRecyclerView().setAdapter(adapter);
        getRecyclerView().setItemViewCacheSize(2);
        // There is one column per 384 px of screen width, with at least two. For example, a width
        // of 1080 gives 2 and a width of 1600 gives 4.
        int spanCount = Math.max(2, ((Size) screenSize.getValue()).getWidth() / 384);
        getRecyclerView().setLayoutManager(new GridLayoutManager(this, spanCount));
        View viewById = findViewById(R.id.back_button);
        viewById.getClass();

        View viewById3 = findViewById(R.id.search_bar);
        viewById3.getClass();
        EditText searchText = (EditText) viewById3;

        View viewById2 = findViewById(R.id.clear_button);
        viewById2.getClass();

        viewById.setOnClickListener(new TargetClickListener(this, 9));
        viewById2.setOnClickListener(new TargetClickListener(searchText, 10));
        searchText.addTextChangedListener(new SearchTextWatcher(adapter, viewById2));

        BaseBundle extras = getIntent().getExtras();
        // It stays null when there are no extras or no "search" string, and that null later
        // triggers the empty, keyboard-open mode.
        String searchText1 = null;
        if (extras != null) {
            searchText1 = extras.getString("search");
            if (searchText1 != null) {
                String recentLabel = getResources().getString(R.string.recent_style);
                recentLabel.getClass();
                // The recent list is chosen only when the extra matches the localized recent-style
                // label exactly.
                if (searchText1.equals(recentLabel)) {
                    ConcurrentHashMap fontTimestamps = AppSettings.getRecentStyles();
                    fontTimestamps.getClass();
                    Set entries = fontTimestamps.entrySet();
                    entries.getClass();
                    // Sorts the recent style entries with the comparator before copying them.
                    Iterable recentEntries = (Iterable) SortingUtils.sortedWith(entries, new IndexedComparator(18));
                    // The map size comes from the entry count (10 is used if the count is not
                    // known) and is never below 16.
                    int expectedSize = CapacityUtils.mapCapacity(SizeUtils.collectionSizeOrDefault(recentEntries, 10));
                    int capacity = expectedSize < 16 ? 16 : expectedSize;
                    // LinkedHashMap keeps the sorted order. Its keys come from a map, so they are
                    // already unique and each style appears once.
                    LinkedHashMap mapCopy = new LinkedHashMap<>(capacity);
                    for (Map.Entry entry : (Iterable<Map.Entry>) recentEntries) {
                        entry.getClass();
                        mapCopy.put(entry.getKey(), entry.getValue());
                    }
                    ArrayList collection = new ArrayList<>();
                    for (String styleKey : (Set<String>) mapCopy.keySet()) {
                        collection.add(StyleRepository.INSTANCE.getStyle(styleKey));
                    }
                    adapter.items = collection;
                    adapter.notifyDataSetChanged();
                } else {
                    StyleRepository.INSTANCE.getClass();
                    // Any other extra is used as a group name. An unknown group, or one without
                    // style names, leaves the grid empty.
                    StyleGroup fontConfig = (StyleGroup) StyleRepository.groups.get(searchText1);
                    ArrayList fontNames = new ArrayList();
                    if (fontConfig != null) {
                        Iterable styleNames = fontConfig.styleNames;
                        if (styleNames != null) {
                            for (String style1 : (Iterable<String>) styleNames) {
                                fontNames.add(StyleRepository.INSTANCE.getStyle(style1));
                            }
                        }
                    }
                    adapter.items = fontNames;
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The banner is attached whatever mode the screen opened in.
        attachBanner();
        if (searchText1 == null) {
            searchText.setText("");
            searchText.requestFocus();
            Object systemService = getSystemService(INPUT_METHOD_SERVICE);
            systemService.getClass();
            ((InputMethodManager) systemService).showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        {
            ((BannerAd) adHolder.getValue()).destroy();
        }
    }

    @Override
    public final boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops any style preview that is playing, so sound does not continue while the screen is
        // hidden.
        PreviewPlayer.INSTANCE.stop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The premium state is checked again on each resume, because it may have changed while the
        // screen was away.
        if (RalnoVik.billingState.isPremium()) {
            {
                ((BannerAd) adHolder.getValue()).destroy();
            }
            setBottomPadding(DEFAULT_PADDING);
            return;
        }
        attachBanner();
        {
            ((BannerAd) adHolder.getValue()).resume();
        }
        // Asks the ad manager to show the search-screen banner placement for this activity.
        AdManager.INSTANCE.show(AdPlacement.BannerSearch, this, null);
    }

    public final void setBottomPadding(int bottomPaddingPx) {
        // Turning off clipping lets items scroll into the bottom padding instead of being cut off
        // above it. The left, top and right padding are kept as they are.
        getRecyclerView().setClipToPadding(false);
        getRecyclerView().setPadding(
                getRecyclerView().getPaddingLeft(),
                getRecyclerView().getPaddingTop(),
                getRecyclerView().getPaddingRight(),
                bottomPaddingPx
        );
    }

    public SearchActivity() {
        super(2, false);
    }

    /**
     * Lazily created BannerAd. It is destroyed in onDestroy and whenever premium is detected.
     */
    public final LazyValue adHolder = new LazyValue(new SearchLazyValues(this, 3));

    public final View getBannerView() {
        return ((BannerAd) adHolder.getValue()).getView(this);
    }

}
