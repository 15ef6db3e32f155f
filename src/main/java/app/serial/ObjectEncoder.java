/*
 * Encodes a value into a target object and may fail with IOException.
 */
package app.serial;

import java.io.IOException;

public interface ObjectEncoder<T> {
    void encode(Object value, Object object) throws IOException;
}
