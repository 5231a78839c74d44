package app.util;

import java.util.Hashtable;

public final class NullSafeHashtable extends Hashtable {
    @Override
    public final Object put(Object key, Object value) {
        // a null value removes the entry instead of being stored
        if (key == null || value == null) {
            // Hashtable.remove throws NullPointerException for a null key, so only null values are
            // absorbed. This path returns null, not the previous value.
            remove(key);
            return null;
        }

        return super.put(key, value);
    }
}
