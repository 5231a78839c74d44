/*
 * Listens to a speed seek bar for one sound slot and turns its progress into a playback speed. The
 * speed is applied to Audio and the sound is played so the change can be heard. Mode 0 serves the
 * pattern sheet and any other mode the voice sheet. For slots at or above a mode-specific index,
 * the change only goes through when w0_2.q() returns true; otherwise the bar snaps back to its
 * centre. When the touch ends, the same check can open RewardDialog. In voice mode, releasing the
 * bar also resets it and shows a toast when the slot has neither a voice record nor a vox.
 */
package app.editor;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import org.jetbrains.annotations.Nullable;
import androidx.datastore.preferences.protobuf.w0_2;

import com.calnebex.ralnovik.components.bottomSheet.PatternEditorSheet;
import com.calnebex.ralnovik.components.bottomSheet.VoiceEditorSheet;
import com.calnebex.ralnovik.data.Audio;

import dialogs.RewardDialog;

public final class SoundSpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * 0 for the pattern sheet owner, any other value for the voice sheet owner; this also sets the
     * index threshold for the gate.
     */
    public final int mode;
    /**
     * The bar whose max sets the midpoint; it is cast to SeekBar when read.
     */
    public final View view;
    public final int index;
    public final BaseSheetLayout owner;
    
    public final void onProgressChanged(
            @Nullable final SeekBar seekBar,
            final int progress,
            final boolean fromUser
    ) {
        switch (mode) {
            case 0:
                if (fromUser) {
                    final float speed;
                    // Integer division, so an odd max rounds down: with max 101 the midpoint is
                    // 50, and progress 101 gives 1.0 + 51/50 = 2.02.
                    final int midpoint = ((SeekBar) this.view).getMax() / 2;
                    // lower half of the bar maps to 0.25..1.0, upper half to 1.0..2.0
                    if (progress <= midpoint) {
                        // With max 100, midpoint is 50: progress 0 gives 0.25, 25 gives 0.625, 50
                        // gives 1.0, and 100 gives 2.0.
                        speed = 0.25f + progress * 0.75f / midpoint;
                    } else {
                        // With max 100, progress 75 gives 1.0 + 25/50 = 1.5.
                        speed = 1.0f + (progress - midpoint) * 1.0f / midpoint;
                    }
                    // In pattern mode, slots 0 and 1 always apply; from slot 2 upward the change
                    // needs w0_2.q() to be true.
                    if (this.index >= 2) {
                        if (!w0_2.q()) {
                            if (seekBar != null) {
                                // Snapping to the midpoint puts the bar back at the 1.0 position.
                                // The null check is there because the callback parameter is
                                // nullable.
                                seekBar.setProgress(midpoint);
                            }
                            return;
                        }
                    }
                    final Audio instance = Audio.INSTANCE;
                    // The new speed is stored before playSound is called for the slot.
                    instance.setSoundSpeed(this.index, speed);
                    instance.playSound(this.index);
                }
                break;
            default:
                if (fromUser) {
                    final float speed;
                    final int midpoint = ((SeekBar) this.view).getMax() / 2;
                    // Same mapping as pattern mode: with max 100, progress 20 gives 0.25 + 15/50 =
                    // 0.55.
                    if (progress <= midpoint) {
                        speed = 0.25f + progress * 0.75f / midpoint;
                    } else {
                        speed = 1.0f + (progress - midpoint) * 1.0f / midpoint;
                    }
                    // In voice mode only slot 0 is ungated; the check starts at index 1.
                    if (this.index >= 1) {
                        if (!w0_2.q()) {
                            if (seekBar != null) {
                                seekBar.setProgress(midpoint);
                            }
                            return;
                        }
                    }
                    final Audio instance2 = Audio.INSTANCE;
                    instance2.setSoundSpeed(this.index, speed);
                    instance2.playSound(this.index);
                }
        }
    }
    
    public final void onStartTrackingTouch(@Nullable final SeekBar seekBar) {
        // Both modes go to the same handler; the switch keeps the mode layout used by the other
        // callbacks.
        switch (mode) {
            case 0:
                this.onSeekStart(seekBar);
                break;
            default:
                this.onSeekStart(seekBar);
        }
    }
    
    public final void onStopTrackingTouch(@Nullable final SeekBar seekBar) {
        switch (mode) {
            case 0:
                this.onSeekEnd(seekBar);
                break;
            default:
                this.onSeekEnd(seekBar);
        }
    }
    
    private final void onSeekStart(@Nullable final SeekBar seekBar) {
    }
    
    private final void onSeekEnd(@Nullable final SeekBar seekBar) {
        switch (mode) {
            case 0:
                // Same threshold as the progress gate, written as greater than 1. It opens
                // RewardDialog on release instead of resetting the bar.
                if (this.index > 1) {
                    if (!w0_2.q()) {
                        // The owner must be a PatternEditorSheet in this mode or the cast throws.
                        RewardDialog.show(((PatternEditorSheet) owner).getContext(), true);
                    }
                }
                break;
            default:
                // The owner must be a VoiceEditorSheet here, and it is kept as a View for its
                // context.
                final View sheetView = (VoiceEditorSheet) owner;
                if (this.index > 0) {
                    if (!w0_2.q()) {
                        RewardDialog.show(sheetView.getContext(), true);
                        // The break skips the existence check below, so a gated slot shows the
                        // dialog and never the toast.
                        break;
                    }
                }
                final Audio instance = Audio.INSTANCE;
                // Only when the slot has neither a voice record nor a vox is the bar reset to half
                // its own max and the toast shown.
                if (!instance.isVoiceRecordExists(this.index) && !instance.isVoxExists(this.index)) {
                    if (seekBar != null) {
                        seekBar.setProgress(seekBar.getMax() / 2);
                    }
                    final Context context3 = sheetView.getContext();
                    // The slot's letter comes from "ABCD" by index, so slot 2 shows C; an index of
                    // 4 or more throws.
                    Toast.makeText(context3, sheetView.getContext().getString(2131952033, "ABCD".charAt(this.index)), Toast.LENGTH_SHORT).show();
                }
        }
    }
    
    public SoundSpeedSeekListener(final View view, final int index, final BaseSheetLayout owner, final int mode) {
        this.mode = mode;
        this.view = view;
        this.index = index;
        this.owner = owner;
    }
}
