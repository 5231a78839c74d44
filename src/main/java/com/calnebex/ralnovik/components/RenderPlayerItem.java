/*
 * Shows one rendered audio file as a list row: its name, pack image, an arrow that opens the pack,
 * a play button and a share/rename/delete popup, plus a multi-file selection mode held by
 * RenderListAdapter. Setting a file clears the derived metadata and posts a RenderPlayerItemTask
 * to one background handler thread. bindFile turns the packId field into a Pack through
 * PackCatalog and refreshes the views. Child views and the popup are made lazily, through
 * LazyValue and RenderPlayerItemLambda keyed by an integer kind. Taps and long presses go through
 * static helpers that read the adapter's selection state, and playback state is shared through
 * PackPreviewPlayer and PlaytimeLayout's static job.
 */
package com.calnebex.ralnovik.components;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.activities.MenuActivity;
import com.calnebex.ralnovik.components.packview.PackImageFrameLayout;
import com.calnebex.ralnovik.ext.RalnoVikActivity;
import com.calnebex.ralnovik.ext.Pack;

import java.io.File;
import java.util.AbstractCollection;
import java.util.Objects;
import java.util.regex.Pattern;

import android.view.View.OnClickListener;
import app.audio.PackPreviewPlayer;
import kotlinx.coroutines.Job;
import app.ralnovik.ui2.RenderPlayerItemTask;
import app.ralnovik.ui2.RenderItemClickListener;
import app.popup.AnchoredPopup;
import kotlin.Lazy;
import app.billing.PackCatalog;
import kotlin.LazyKt;
import app.audio.PreviewPlayer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RenderPlayerItem extends LinearLayout {

    /**
     * One HandlerThread is started when the class loads and serves every row, so metadata reads
     * run off the main thread, one after another in post order.
     */
    public static final Handler metadataHandler;

    static {
        HandlerThread thread = new HandlerThread("MetadataGetterThread");
        thread.start();
        Looper looper = thread.getLooper();
        metadataHandler = new Handler(looper);
    }

    /**
     * Private, with a getter, and assigned only in setAudioFile; bindFile compares against this
     * exact reference.
     */
    private File audioFile;
    /**
     * packId and projectNumber are public and are cleared on every file change; pack is resolved
     * from packId in bindFile.
     */
    public String packId;
    public Long projectNumber;
    public Pack pack;
    public RenderListAdapter listAdapter;
    /**
     * Holds the selected flag from the last setSelectionState call; while it is true, bindFile and
     * setSelectionState hide the open arrow.
     */
    public boolean selectMode;

    /**
     * Nothing touches child views at construction, when they may not be inflated yet; each lookup
     * happens on the first getValue and is then cached.
     */
    public final LazyValue openArrow =
            new LazyValue(new RenderPlayerItemLambda(this, 0));

    public final LazyValue selectBox =
            new LazyValue(new RenderPlayerItemLambda(this, 2));

    public final LazyValue playPackImage =
            new LazyValue(new RenderPlayerItemLambda(this, 3));

    public final LazyValue fileNameText =
            new LazyValue(new RenderPlayerItemLambda(this, 4));

    public final LazyValue playtimeLayout =
            new LazyValue(new RenderPlayerItemLambda(this, 5));

    public final LazyValue playableButton =
            new LazyValue(new RenderPlayerItemLambda(this, 6));

    public final LazyValue popupMenu =
            new LazyValue(new RenderPlayerItemLambda(this, 7));

    public final LazyValue menuButton =
            new LazyValue(new RenderPlayerItemLambda(this, 8));

    public RenderPlayerItem(Context context) {
        super(context);

        // A tap on the row goes to handleClick, and a long press to enterSelectionMode.
        setOnClickListener(new ItemClickListener(this, 1));
        setOnLongClickListener(new ItemLongClickListener(this, 1));
    }

    public RenderPlayerItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new ItemClickListener(this, 1));
        setOnLongClickListener(new ItemLongClickListener(this, 1));
    }

    /**
     * Each getter casts the cached object, so the view with that id must have the matching type,
     * or the first use throws ClassCastException.
     */
    private final View getOpenArrow() {
        return (View) openArrow.getValue();
    }

    private final ImageView getSelectBox() {
        return (ImageView) selectBox.getValue();
    }

    private final PackImageFrameLayout getPlayPackImage() {
        return (PackImageFrameLayout) playPackImage.getValue();
    }

    private final TextView getFileNameText() {
        return (TextView) fileNameText.getValue();
    }

    private final PlaytimeLayout getPlaytimeLayout() {
        return (PlaytimeLayout) playtimeLayout.getValue();
    }

    private final PlayableButton getPlayableButton() {
        return (PlayableButton) playableButton.getValue();
    }

    private final PopupMenuWindow getPopupMenu() {
        return (PopupMenuWindow) popupMenu.getValue();
    }

    private final ImageButton getMenuButton() {
        return (ImageButton) menuButton.getValue();
    }

    public final RenderListAdapter getListAdapter() {
        return this.listAdapter;
    }

    public final void setListAdapter(RenderListAdapter adapter) {
        listAdapter = adapter;
    }

    /**
     * Compared by reference. Derived fields are cleared first, so a row does not keep showing the
     * previous file's pack or project number while the new read is pending; a null file posts nothing.
     */
    public final void setAudioFile(File file) {
        // A new File object for the same path still counts as a change here and triggers a fresh
        // metadata read.
        if (audioFile != file) {
            audioFile = file;
            packId = null;
            projectNumber = null;
            pack = null;
            if (file != null) {
                // The read runs on metadataHandler's thread, not on the UI thread.
                metadataHandler.post(new RenderPlayerItemTask(this, file, 1));
            }
        }
    }

    /**
     * selected sets the row's selection look and checked only picks the box icon; for example,
     * (true, false) shows the empty box, hides the menu and the arrow, unchecks a checked play
     * button and turns off its clicks.
     */
    public final void setSelectionState(boolean selected, boolean checked) {
        selectMode = selected;

        getSelectBox().setVisibility(selected ? View.VISIBLE : View.GONE);
        getSelectBox().setImageResource(checked ? R.drawable.ic_select_box_checked : R.drawable.ic_select_box);
        getMenuButton().setVisibility(selected ? View.GONE : View.VISIBLE);

        getOpenArrow().setVisibility(
                pack != null && !selectMode ? View.VISIBLE : View.GONE
        );

        PlayableButton btn = getPlayableButton();
        // The button is unchecked only if it is checked, so a button that is already off is left
        // alone.
        if (selected && btn.checked) btn.setChecked(false);

        // Long clicks are turned off as well, so the play button cannot start selection again
        // while selecting.
        boolean clickable = !selected;
        btn.setClickable(clickable);
        btn.setLongClickable(clickable);
    }

    public static PopupMenuWindow createPopupMenu(RenderPlayerItem item) {
        // Built once per row, through the popupMenu lazy value (kind 7). Each button is optional
        // in the layout; a missing id leaves that action unwired. The listener's key is 0 for
        // share, 1 for rename and 2 for delete.
        PopupMenuWindow popupMenu = new PopupMenuWindow(Objects.requireNonNull(item.getContext()), R.layout.popup_edit_music_file, R.drawable.tutorial_popup_background);

        Button shareButton = (Button) popupMenu.getContentView().findViewById(R.id.share_button);

        if (shareButton != null) {
            shareButton.setOnClickListener(new RenderItemClickListener(item, popupMenu, 0));
        }

        Button renameButton = (Button) popupMenu.getContentView().findViewById(R.id.rename_button);

        if (renameButton != null) {
            renameButton.setOnClickListener(new RenderItemClickListener(item, popupMenu, 1));
        }

        Button deleteButton = (Button) popupMenu.getContentView().findViewById(R.id.delete_button);

        if (deleteButton != null) {
            deleteButton.setOnClickListener(new RenderItemClickListener(item, popupMenu, 2));
        }

        return popupMenu;
    }

    public static void showPopupMenu(RenderPlayerItem item, View anchor) {
        PopupMenuWindow popupMenu = item.getPopupMenu();

        popupMenu.show(48, anchor);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reading these lazy values forces the play button and the menu button to be looked up and
        // given their listeners as soon as the row is attached, not on first use.
        getPlayableButton();
        getMenuButton();
    }

    /**
     * In selection mode a tap toggles the file; removing the last one leaves selection mode.
     * Otherwise the pack opens only if it has been resolved and the context is a MenuActivity,
     * with a missing project number passed as 0.
     */
    public static void handleClick(RenderPlayerItem item) {
        File file = item.audioFile;
        if (file == null) return;

        RenderListAdapter adapter = item.listAdapter;
        if (adapter != null && adapter.selectionMode) {

            // Toggle this file in the current selection
            AbstractCollection selected = adapter.selectedFiles;
            // remove returns false when the file was not selected, so one call toggles it; for
            // example, with {a, b}, tapping b leaves {a} and refreshes, and then tapping a leaves
            // {} and exits selection mode.
            if (!selected.remove(file)) {
                selected.add(file);
            }

            if (selected.isEmpty()) {
                adapter.exitSelectionMode();
            } else {
                adapter.refreshSelection();
            }

        } else {
            Pack packLocal = item.pack;
            if (packLocal == null) return;

            Context context = item.getContext();
            MenuActivity menuActivity;

            if (!(context instanceof MenuActivity)) {
                menuActivity = null;
            } else {
                menuActivity = (MenuActivity) context;
            }

            if (menuActivity != null) {
                Long projectNumber = item.projectNumber;
                menuActivity.launchPack(packLocal, "projects", "none", false, false, (projectNumber != null ? projectNumber.longValue() : 0L));
            }
        }
    }

    public static PlayableButton bindPlayButton(final RenderPlayerItem item) {
        // Runs once per row through the lazy value for kind 6, so the listeners and actions are
        // set only once; a long press on the button starts selection, just as one on the row does.
        PlayableButton playButton = (PlayableButton) item.findViewById(R.id.play_button);

        playButton.setOnLongClickListener(new ItemLongClickListener(item, 0));

        playButton.setPlayAction(new PlayAction(item, playButton));
        // The stop action is kind 1, which runs resetPlayback.
        playButton.setStopAction(new RenderPlayerItemLambda(item, 1));

        return playButton;
    }

    /**
     * Metadata arrives from the background thread; the reference check drops results for a file
     * this row was rebound away from. Null metadata clears pack id, project number and pack.
     */
    public static void bindFile(RenderPlayerItem item, File newFile) {
        // Ignore results for a file this item no longer shows
        if (item.audioFile != newFile) return;

        String packIdLocal = item.packId;
        // packId is read again at this point; a null id gives a null pack, which hides the arrow
        // and passes null to the pack image.
        item.pack = (packIdLocal != null ? PackCatalog.INSTANCE.findPack(packIdLocal) : null);

        item.getOpenArrow().setVisibility(item.pack != null && !item.selectMode ? View.VISIBLE : View.GONE);
        item.getPlayPackImage().setPack(item.pack);

        String name = newFile.getName();

        try {
            // Strip the file extension
            String regex = "[.][^.]+$";
            Pattern p = Pattern.compile(regex);
            name = p.matcher(name).replaceFirst("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        item.getFileNameText().setText(name);

        // The player is given file.getName() as its id, so the match is by name and not by path; a
        // file that no longer exists always shows as stopped.
        boolean playing = false;
        if (newFile.exists()) {
            String currentName = PackPreviewPlayer.INSTANCE.getCurrentId();
            if (currentName != null && currentName.equals(newFile.getName())) {
                playing = true;
            }
        }
        item.getPlayableButton().setChecked(playing);
    }

    public static void resetPlayback(RenderPlayerItem item) {
        File file = item.audioFile;
        if (file != null) {
            PackPreviewPlayer player = PackPreviewPlayer.INSTANCE;
            String currentName = player.getCurrentId();

            // Only the row whose file is the one loaded stops the player; for any other row the
            // stop action does nothing.
            if (currentName != null && currentName.equals(file.getName())) {
                player.stop();
                item.getFileNameText().setVisibility(View.VISIBLE);
                item.getPlaytimeLayout().setVisibility(View.GONE);
                item.getPlaytimeLayout();

                // The static job is cancelled and cleared, so the progress loop stops updating any
                // PlaytimeLayout.
                Job job = PlaytimeLayout.playtimeJob;
                if (job != null) {
                    job.cancel(null);
                }
                PlaytimeLayout.playtimeJob = null;
            }
        }
    }

    public static void enterSelectionMode(RenderPlayerItem item) {
        File file = item.audioFile;

        if (file != null) {
            RenderListAdapter adapter = item.listAdapter;

            if (adapter != null) {
                AbstractCollection selected = adapter.selectedFiles;
                // Only the first long press starts selection; while selecting, a long press
                // neither adds nor removes a file. Starting stops any preview and makes this file
                // the only one selected.
                if (!adapter.selectionMode) {
                    PackPreviewPlayer.INSTANCE.stop();
                    adapter.selectionMode = true;
                    selected.clear();
                    selected.add(file);
                    adapter.refreshSelection();
                }
            }
        }
    }

    public static void showPlaytime(RenderPlayerItem item, PreviewPlayer player) {
        // Runs through item.post from the player's start callback. It swaps the name for the
        // playtime bar, and then startProgressUpdates also cancels any other row's tracker through
        // the static job.
        item.getFileNameText().setVisibility(View.GONE);
        item.getPlaytimeLayout().setVisibility(View.VISIBLE);

        item.getPlaytimeLayout().startProgressUpdates();
    }

    public final File getAudioFile() {
        return audioFile;
    }

    /** A child view (or action) of the row, made on first use. */
    public static final class LazyValue {
        private final Lazy<?> value;

        LazyValue(Function0<?> initializer) {
            value = LazyKt.lazy(initializer);
        }

        public Object getValue() {
            return value.getValue();
        }
    }

    /**
     * The row's parts by kind: 0 the open-pack arrow, 2 the selection box, 3 the pack image, 4 the file name,
     * 5 the playtime bar, 6 the play button (wired), 7 the share/rename/delete popup, 8 the menu button (opens
     * the popup). Kind 1 is the play button's stop action.
     */
    @SuppressWarnings("rawtypes")
    public static final class RenderPlayerItemLambda implements Function0 {
        private final RenderPlayerItem item;
        private final int kind;

        RenderPlayerItemLambda(RenderPlayerItem item, int kind) {
            this.item = item;
            this.kind = kind;
        }

        @Override
        public Object invoke() {
            // Kind 8, and any kind not listed, reaches the default branch, which wires the menu
            // button.
            switch (kind) {
                case 0: {
                    View arrow = item.findViewById(R.id.open_arrow);
                    // The arrow uses the same handleClick as a tap on the row.
                    arrow.setOnClickListener(v -> handleClick(item));
                    return arrow;
                }
                case 1:
                    resetPlayback(item);
                    return Unit.INSTANCE;
                case 2:
                    return item.findViewById(R.id.select_box);
                case 3:
                    return item.findViewById(R.id.pack_image);
                case 4:
                    return item.findViewById(R.id.file_name);
                case 5:
                    return item.findViewById(R.id.playtime);
                case 6:
                    return bindPlayButton(item);
                case 7:
                    return createPopupMenu(item);
                default: {
                    View menu = item.findViewById(R.id.render_menu_image_view);
                    menu.setOnClickListener(v -> showPopupMenu(item, v));
                    return menu;
                }
            }
        }
    }

    /**
     * The play button's play action: plays the row's file in the shared player. The playtime bar follows it
     * once sound starts, and the button goes back to "stopped" when playback ends or is stopped.
     */
    public static final class PlayAction implements Function0<Unit> {
        private final RenderPlayerItem item;
        private final PlayableButton button;

        PlayAction(RenderPlayerItem item, PlayableButton button) {
            this.item = item;
            this.button = button;
        }

        @Override
        public Unit invoke() {
            File file = item.audioFile;
            // With no file, or a missing one, the button is posted back to unchecked and the
            // player is not called.
            if (file == null || !file.exists()) {
                button.post(() -> button.setChecked(false));
                return Unit.INSTANCE;
            }
            PackPreviewPlayer player = PackPreviewPlayer.INSTANCE;
            player.play(file.getAbsolutePath(), file.getName(), started -> {
                // showPlaytime is posted to the row, so the view changes run on its UI thread.
                item.post(() -> showPlaytime(item, started));
                return Unit.INSTANCE;
            });
            // After play(), which resets the callbacks.
            player.setCallbacks(stopped -> {
                button.post(() -> {
                    button.setChecked(false);
                    // Stopped by another row's start, it shows its name again
                    item.getFileNameText().setVisibility(View.VISIBLE);
                    item.getPlaytimeLayout().setVisibility(View.GONE);
                });
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        }
    }

    /** A tap on the row: toggles the file in selection mode, otherwise opens its pack. */
    public static final class ItemClickListener implements OnClickListener {
        private final RenderPlayerItem item;

        ItemClickListener(RenderPlayerItem item, int source) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            handleClick(item);
        }
    }

    /** A long press on the row (source 1) or on its play button (source 0): starts selecting with this file. */
    public static final class ItemLongClickListener implements View.OnLongClickListener {
        private final RenderPlayerItem item;

        ItemLongClickListener(RenderPlayerItem item, int source) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v) {
            enterSelectionMode(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /** The row's share/rename/delete popup. */
    public static final class PopupMenuWindow extends AnchoredPopup {
        public PopupMenuWindow(Context context, int layoutId, int backgroundId) {
            super(context, layoutId, backgroundId);
        }
    }
}
