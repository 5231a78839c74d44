/*
 * Five sides, NONE included; getEntries returns the one list built from values() when the enum
 * loads.
 */
package app.ralnovik.ui2;

import java.util.List;
import helpers.CoroutineHelper;

public enum Side {
    
    NONE,
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    private static final List<Side> ENTRIES = CoroutineHelper.entriesOf(values());

    public static List<Side> getEntries() {
        return ENTRIES;
    }
}
