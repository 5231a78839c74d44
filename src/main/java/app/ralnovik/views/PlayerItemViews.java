/*
 * Keeps typed references to a player item's views and gives some of them more than one getter
 * name. getSelector and getPlanSelector both return selectorLayout, and getContinueButton and
 * getPayButton both return actionButton. The five price getters keep nothing; each one searches
 * root by id on every call.
 */
package app.ralnovik.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.components.SelectorLinearLayout;
import com.calnebex.core.components.FontTextView;
import com.calnebex.core.components.font.AppFontButton;
import com.calnebex.core.components.font.AppFontTextView;

public final class PlayerItemViews {

    public final RelativeLayout root;
    public final View container;
    public final AppFontTextView titleView;
    public final FontTextView subtitleView;
    public final ProgressBar progressBar;
    public final SelectorLinearLayout selectorLayout;
    public final AppFontButton actionButton;
    public final ImageButton iconButton;
    public final FontTextView durationText;
    public final FontTextView sizeText;
    public final FontTextView countText;
    public final FontTextView labelText;

    /**
     * Five parameters are FontTextView and one more is AppFontTextView, so swapped text arguments
     * compile without error; callers must match this order exactly.
     */
    public PlayerItemViews(RelativeLayout root, AppFontTextView titleView, View container, FontTextView subtitleView,
            ProgressBar progressBar, SelectorLinearLayout selectorLayout, AppFontButton actionButton,
            ImageButton iconButton, FontTextView durationText, FontTextView sizeText, FontTextView countText,
            FontTextView labelText) {
        this.root = root;
        this.container = container;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.progressBar = progressBar;
        this.selectorLayout = selectorLayout;
        this.actionButton = actionButton;
        this.iconButton = iconButton;
        this.durationText = durationText;
        this.sizeText = sizeText;
        this.countText = countText;
        this.labelText = labelText;
    }

    public AppFontTextView getHeader() {
        return titleView;
    }

    public SelectorLinearLayout getSelector() {
        return selectorLayout;
    }

    /**
     * Returns the same object as getSelector, so setting either one changes one shared view.
     */
    public SelectorLinearLayout getPlanSelector() {
        return selectorLayout;
    }

    public AppFontButton getContinueButton() {
        return actionButton;
    }

    /**
     * Alias of getContinueButton; both return actionButton.
     */
    public AppFontButton getPayButton() {
        return actionButton;
    }

    /**
     * Returns iconButton, the only ImageButton held here.
     */
    public ImageButton getCloseButton() {
        return iconButton;
    }

    /** Intro-offer line under the plans; invisible without an offer. */
    public TextView getOfferPriceText() {
        return root.findViewById(R.id.price_subtext);
    }

    /**
     * Each call searches root's subtree and returns null when no view has this id.
     */
    public TextView getPrimaryPriceText() {
        return root.findViewById(R.id.primary_price_text);
    }

    public TextView getPrimaryPeriodText() {
        return root.findViewById(R.id.primary_period_text);
    }

    /**
     * Searched by id on every call, like the other price getters.
     */
    public TextView getSecondaryPriceText() {
        return root.findViewById(R.id.secondary_price_text);
    }

    /**
     * Returns null when root contains no view with id tertiary_price_text.
     */
    public TextView getTertiaryPriceText() {
        return root.findViewById(R.id.tertiary_price_text);
    }
}
