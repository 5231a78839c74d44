/*
 * Chainable writer of typed values, each paired with a SerialField; every method returns a
 * ValueWriter for chaining and may throw IOException.
 */
package app.serial;

import java.io.IOException;

public interface ValueWriter {
    ValueWriter writeBoolean(SerialField field, boolean value) throws IOException;

    ValueWriter writeDouble(SerialField field, double value) throws IOException;

    ValueWriter writeInt(SerialField field, int value) throws IOException;

    ValueWriter writeLong(SerialField field, long value) throws IOException;

    ValueWriter writeValue(SerialField field, Object value) throws IOException;
}
