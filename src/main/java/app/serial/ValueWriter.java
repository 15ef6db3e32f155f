/*
 * Chained writer of long, int and object values, each tagged by a FieldDescriptor carrying a field
 * name and annotations.
 */
package app.serial;

import java.io.IOException;

public interface ValueWriter {
    ValueWriter writeLong(FieldDescriptor name, long value) throws IOException;

    ValueWriter writeInt(FieldDescriptor name, int value) throws IOException;

    ValueWriter writeObject(FieldDescriptor name, Object value) throws IOException;
}
