/*
 * Fixed set of pack-related action identifiers, also exposed as a list built once from values()
 * and shared by every getEntries call.
 */
package analytics;

import java.util.List;

import helpers.CoroutineHelper;

public enum PackAction {
    return_to_pack_admob,
    return_to_pack_yandex,
    get_gift_pack,
    tutorial_end,
    save_record,
    exit_pack_admob,
    exit_pack_yandex;

    private static final List<PackAction> $ENTRIES = CoroutineHelper.entriesOf(values());

    public static List<PackAction> getEntries() {
        return $ENTRIES;
    }
}
