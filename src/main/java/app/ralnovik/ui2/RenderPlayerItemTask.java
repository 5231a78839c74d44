package app.ralnovik.ui2;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.calnebex.ralnovik.components.RenderPlayerItem;

import java.io.File;
import java.io.IOException;

/**
 * Kind 0 must run where the item's views may be touched, so it is posted to the main thread (a
 * post to the item itself is lost when it lands while RecyclerView re-attaches the row). Other
 * kinds may run elsewhere.
 */
public final class RenderPlayerItemTask implements Runnable {
    public final int kind;
    public final RenderPlayerItem item;
    public final File track;

    public RenderPlayerItemTask(RenderPlayerItem item, File track, int kind) {
        this.kind = kind;
        this.item = item;
        this.track = track;
    }

    // Kind 0 binds the file to the item; any other kind reads its metadata first and then posts kind 0
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RenderPlayerItem.bindFile(this.item, this.track);
                break;
            default:
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                // If any read fails, the error is only printed. Fields set before the failure are
                // kept, and kind 0 is still posted.
                try {
                    metadataRetriever.setDataSource(this.track.getAbsolutePath());
                    String packId = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    Long projectNumber = null;
                    String trackNumber = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);

                    RenderPlayerItem renderPlayerItem = this.item;
                    renderPlayerItem.packId = packId;
                    // A missing track number leaves the item's project number null. A non-numeric
                    // one throws before the project number is assigned.
                    if (trackNumber != null) {
                        long number = Long.parseLong(trackNumber);
                        projectNumber = Long.valueOf(number);
                    }
                    renderPlayerItem.projectNumber = projectNumber;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        metadataRetriever.release();
                    } catch (IOException e) {
                        // A failing release is rethrown unchecked, which skips the post of kind 0.
                        throw new RuntimeException(e);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new RenderPlayerItemTask(this.item, this.track, 0));
                break;
                
        }
    }
}
