/*
 * Chained writer of strings and booleans; each call returns a writer.
 */
package app.serial;

import java.io.IOException;

public interface ScalarWriter {
    ScalarWriter writeString(String value) throws IOException;

    ScalarWriter writeBoolean(boolean value) throws IOException;
}
