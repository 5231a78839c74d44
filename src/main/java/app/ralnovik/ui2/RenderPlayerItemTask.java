package app.ralnovik.ui2;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import com.calnebex.ralnovik.components.RenderPlayerItem;

import java.io.File;
import java.io.IOException;

/**
 * Kind 0 must run where the item's views may be touched, so it is posted to the item. Other kinds
 * may run elsewhere.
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
                Handler handler = RenderPlayerItem.metadataHandler;
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                // If any read fails, the error is only printed. Fields set before the failure are
                // kept, and kind 0 is still posted.
                try {
                    metadataRetriever.setDataSource(this.track.getAbsolutePath());
                    String packId = metadataRetriever.extractMetadata(1);
                    Long objectFromLong = null;
                    String metaDuration = metadataRetriever.extractMetadata(0);

                    RenderPlayerItem renderPlayerItem = this.item;
                    renderPlayerItem.packId = packId;
                    // A missing duration leaves the item's duration null. A non-numeric one throws
                    // before the duration is assigned.
                    if (metaDuration != null) {
                        long duration = Long.parseLong(metaDuration);
                        objectFromLong = Long.valueOf(duration);
                    }
                    renderPlayerItem.duration = objectFromLong;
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
                this.item.post(new RenderPlayerItemTask(this.item, this.track, 0));
                break;
                
        }
    }
}
