/*
 * Lists the packs of one style, named by the "style" intent extra, in a grid whose column count
 * follows the screen width. Pack names come from that style's NameQueue in PackCatalog and are
 * turned into packs through findPack before the adapter is set. A missing style shows the
 * style_null placeholder instead of the list. A style with no catalog entry, or a layout without
 * the list view, closes the activity.
 */
package com.calnebex.ralnovik.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnebex.ralnovik.R;

import app.pack.NameQueue;

import app.audio.PackPreviewPlayer;

import app.ui2.PackListAdapter;

import analytics.ScreenNameProvider;

import app.billing.PackCatalog;
import com.calnebex.ralnovik.ext.Pack;
import com.calnebex.ralnovik.ext.RalnoVikActivity;
import java.util.ArrayList;

public class StyleActivity extends RalnoVikActivity implements ScreenNameProvider {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style);

        String style = null;
        Bundle bundle;
        bundle = this.getIntent().getExtras();
        boolean isPaid = false;
        if(bundle != null) {
            style = bundle.getString("style");
            isPaid = bundle.getBoolean("isPaid", false);
        }

        if(style != null) {
            this.setTitle(style);
            RecyclerView packsList = this.findViewById(R.id.packs_list);

            // A style unknown to the catalog yields null here, and the activity then finishes
            // instead of showing an empty grid.
            NameQueue packModelList = PackCatalog.INSTANCE.getPackSet().get(style);
            if (packsList != null && packModelList != null) {
                int itemsCount;
                int stageWidth = getScreenSize().getWidth();

                // one column per 384 px, at least two
                itemsCount = Math.max(2, stageWidth / 384);
                packsList.setLayoutManager(new GridLayoutManager(this, itemsCount));
                PackListAdapter adapter = new PackListAdapter();
                adapter.packs = new ArrayList<>();
                // Only names from getPending are listed, in the order it returns them, each mapped
                // to its pack through findPack.
                for (String name : packModelList.getPending()) adapter.packs.add(PackCatalog.INSTANCE.findPack(name));
                packsList.setAdapter(adapter);
                return;
            }

            this.finish();
            return;
        } else {
            RecyclerView packsList = this.findViewById(R.id.packs_list);
            // Without a style the list is hidden and the placeholder is shown; the null checks
            // cover layouts that lack either view.
            LinearLayout styleNull = this.findViewById(R.id.style_null);
            if (packsList != null) {
                packsList.setVisibility(View.GONE);
            }

            if (styleNull != null) {
                styleNull.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
	    // Any pack preview playback is stopped when the screen leaves the foreground, so it does
	    // not keep playing behind another screen.
	    PackPreviewPlayer.INSTANCE.stop();
    }

    @Override
    public final String getScreenName() {
        // A fixed screen name is reported through ScreenNameProvider.
        return "view_all_screen";
    }

    @Override
    public final boolean onNavigateUp() {
        // Up navigation only closes this screen, and returning true marks the event as handled.
        finish();
        return true;
    }
}
