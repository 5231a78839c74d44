/*
 * Static wrappers that each forward one call to a newer Android API: setting an Intent identifier,
 * allowing audio capture by all apps, building a video performance point, and turning offloaded
 * audio playback on or off.
 */
package app.compat;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;

public abstract class AudioCompat {
    public static void setIntentIdentifier(Intent intent, String id) {
        intent.setIdentifier(id);
    }

    public static void setAllowedCapturePolicy(AudioAttributes.Builder builder) {
        builder.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint() {
        // The arguments are width 1280, height 720 and frame rate 60, so every call returns an
        // equal point.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static void setOffloadedPlayback(AudioTrack.Builder builder, boolean offload) {
        builder.setOffloadedPlayback(offload);
    }
}
