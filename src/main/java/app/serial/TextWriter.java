/*
 * Chainable writer of flags and strings; each call may throw IOException.
 */
package app.serial;

import java.io.IOException;

public interface TextWriter {
    TextWriter writeFlag(boolean key) throws IOException;

    TextWriter writeString(String value) throws IOException;
}
