package app.ralnovik.ui2;

import app.collections.EnumEntries;
import app.helpers.CoroutineHelper;

/**
 * Order matters: SideOrdinalMap indexes by ordinal, and NONE stays at ordinal 0.
 */
public enum Side {
    
    NONE,
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    private static final EnumEntries<Side> ENTRIES = CoroutineHelper.entriesOf(values());

    public static EnumEntries<Side> getEntries() {
        return ENTRIES;
    }
}
