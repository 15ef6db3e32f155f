/*
 * Writes a value into a target object and may fail with IOException.
 */
package app.serial;

import java.io.IOException;

public interface ObjectWriter<T> {
    void write(Object value, Object object) throws IOException;
}
