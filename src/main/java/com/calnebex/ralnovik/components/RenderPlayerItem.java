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

import unnamed.AudioMetadata;
import unnamed.AudioPlayer;
import unnamed.CancellableJob;
import unnamed.IndexedRunnable;
import unnamed.ItemClickListener;
import unnamed.ItemLongClickListener;
import unnamed.LazyValue;
import unnamed.PackRepository;
import unnamed.PairLambda;
import unnamed.PlayEvent;
import unnamed.PopupButtonListener;
import unnamed.PopupMenuWindow;
import unnamed.RenderListAdapter;
import unnamed.RenderPlayerItemLambda;

public final class RenderPlayerItem extends LinearLayout {

    /**
     * One background thread shared by every item, so metadata reads run one at a time in the order
     * they were posted. Its looper is never quit.
     */
    public static final Handler metadataHandler;

    static {
        HandlerThread thread = new HandlerThread("MetadataGetterThread");
        thread.start();
        Looper looper = thread.getLooper();
        metadataHandler = new Handler(looper);
    }

    public File audioFile;
    public String packId;
    public Long duration;
    public Pack pack;
    public RenderListAdapter listAdapter;
    public boolean selectMode;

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

        setOnClickListener(new ItemClickListener(this, 1));
        setOnLongClickListener(new ItemLongClickListener(this, 1));
    }

    public RenderPlayerItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new ItemClickListener(this, 1));
        setOnLongClickListener(new ItemLongClickListener(this, 1));
    }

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
     * previous file's pack or duration while the new read is pending; a null file posts nothing.
     */
    public final void setAudioFile(File file) {
        if (audioFile != file) {
            audioFile = file;
            packId = null;
            duration = null;
            pack = null;
            if (file != null) {
                metadataHandler.post(new IndexedRunnable(21, file, this));
            }
        }
    }

    /**
     * In selection mode the checkbox replaces the menu button, the open arrow is hidden, and the
     * play button is unchecked and made non-clickable.
     */
    public final void setSelectionState(boolean selected, boolean checked) {
        selectMode = selected;

        getSelectBox().setVisibility(selected ? View.VISIBLE : View.GONE);
        getSelectBox().setImageResource(checked ? R.drawable.ic_select_box_checked : R.drawable.ic_select_box);
        getMenuButton().setVisibility(selected ? View.GONE : View.VISIBLE);

        // The arrow needs both a resolved pack and normal mode; updateMetadata applies the same
        // rule when the pack arrives later.
        getOpenArrow().setVisibility(
                pack != null && !selectMode ? View.VISIBLE : View.GONE
        );

        PlayableButton btn = getPlayableButton();
        if (selected && btn.checked) btn.setChecked(false);

        boolean clickable = !selected;
        btn.setClickable(clickable);
        btn.setLongClickable(clickable);
    }

    public static PopupMenuWindow createPopupMenu(RenderPlayerItem item) {
        // Each button is wired only if the layout contains it; indices 0, 1 and 2 are paired with
        // share, rename and delete.
        PopupMenuWindow popupMenu = new PopupMenuWindow(Objects.requireNonNull(item.getContext()), R.layout.popup_edit_music_file, R.drawable.tutorial_popup_background);

        Button shareButton = (Button) popupMenu.getContentView().findViewById(R.id.share_button);

        if (shareButton != null) {
            shareButton.setOnClickListener(new PopupButtonListener(item, popupMenu, 0));
        }

        Button renameButton = (Button) popupMenu.getContentView().findViewById(R.id.rename_button);

        if (renameButton != null) {
            renameButton.setOnClickListener(new PopupButtonListener(item, popupMenu, 1));
        }

        Button deleteButton = (Button) popupMenu.getContentView().findViewById(R.id.delete_button);

        if (deleteButton != null) {
            deleteButton.setOnClickListener(new PopupButtonListener(item, popupMenu, 2));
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
        // Runs the lazy play and menu button lookups at attach time rather than on first use.
        getPlayableButton();
        getMenuButton();
    }

    /**
     * In selection mode a tap toggles the file; removing the last one leaves selection mode.
     * Otherwise the pack opens only if it has been resolved and the context is a MenuActivity,
     * with a missing duration passed as 0.
     */
    public static void handleClick(RenderPlayerItem item) {
        File file = item.audioFile;
        if (file == null) return;

        RenderListAdapter adapter = item.listAdapter;
        if (adapter != null && adapter.selectionMode) {

            // Toggle this file in the current selection
            AbstractCollection selected = adapter.selectedFiles;
            // remove returns false when the file is absent, so this single check toggles
            // membership.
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
                Long durationLocal = item.duration;
                RalnoVikActivity.openPack(menuActivity, packLocal, "projects", "none", false, (durationLocal != null ? durationLocal.longValue() : 0L), 24);
            }
        }
    }

    public static PlayableButton bindPlayButton(final RenderPlayerItem item) {
        PlayableButton playButton = (PlayableButton) item.findViewById(R.id.play_button);

        playButton.setOnLongClickListener(new ItemLongClickListener(item, 0));

        playButton.setPlayAction(new PairLambda(17, item, playButton));
        playButton.setStopAction(new RenderPlayerItemLambda(item, 1));

        return playButton;
    }

    /**
     * Metadata arrives from the background thread; the reference check drops results for a file
     * this row was rebound away from. Null metadata clears pack id, duration and pack.
     */
    public static void updateMetadata(RenderPlayerItem item, File newFile, AudioMetadata metadata) {
        // Ignore results for a file this item no longer shows
        if (item.audioFile != newFile) return;

        item.packId = (metadata != null ? metadata.packId : null);
        item.duration = (metadata != null ? Long.valueOf(metadata.duration) : null);
        String packIdLocal = item.packId;
        item.pack = (packIdLocal != null ? PackRepository.INSTANCE.findPack(packIdLocal) : null);

        item.getOpenArrow().setVisibility(item.pack != null && !item.selectMode ? View.VISIBLE : View.GONE);
        item.getPlayPackImage().setPack(item.pack);

        String name = newFile.getName();

        try {
            // Strip the file extension
            String regex = "[.][^.]+$";
            Pattern p = Pattern.compile(regex);
            // With "beat.v2.mp3" this gives "beat.v2". A name without a dot is unchanged, and
            // ".wav" becomes empty.
            name = p.matcher(name).replaceFirst("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        item.getFileNameText().setText(name);

        boolean playing = false;
        if (newFile.exists()) {
            String currentName = AudioPlayer.INSTANCE.currentFileName;
            // Matched by file name only, not full path.
            if (currentName != null && currentName.equals(newFile.getName())) {
                playing = true;
            }
        }
        item.getPlayableButton().setChecked(playing);
    }

    /**
     * Acts only when this row's file is the one playing. It restores the name text and cancels the
     * shared tracker, then clears the field so the next start has nothing to cancel.
     */
    public static void resetPlayback(RenderPlayerItem item) {
        File file = item.audioFile;
        if (file != null) {
            AudioPlayer player = AudioPlayer.INSTANCE;
            String currentName = player.currentFileName;

            if (currentName != null && currentName.equals(file.getName())) {
                player.stop();
                item.getFileNameText().setVisibility(View.VISIBLE);
                item.getPlaytimeLayout().setVisibility(View.GONE);
                item.getPlaytimeLayout();

                CancellableJob job = PlaytimeLayout.job;
                if (job != null) {
                    job.cancel(null);
                }
                PlaytimeLayout.job = null;
            }
        }
    }

    /**
     * Only the first long press enters selection, stopping playback and starting with just this
     * file; when already selecting it does nothing.
     */
    public static void enterSelectionMode(RenderPlayerItem item) {
        File file = item.audioFile;

        if (file != null) {
            RenderListAdapter adapter = item.listAdapter;

            if (adapter != null) {
                AbstractCollection selected = adapter.selectedFiles;
                if (!adapter.selectionMode) {
                    AudioPlayer.INSTANCE.stop();
                    adapter.selectionMode = true;
                    selected.clear();
                    selected.add(file);
                    adapter.refreshSelection();
                }
            }
        }
    }

    /**
     * Swaps the name for the playtime view before tracking starts; startTracking also stops any
     * tracker left running for another row.
     */
    public static void showPlaytime(RenderPlayerItem item, PlayEvent event) {
        item.getFileNameText().setVisibility(View.GONE);
        item.getPlaytimeLayout().setVisibility(View.VISIBLE);

        item.getPlaytimeLayout().startTracking();
    }
}
