/*
 * Stand-in for the language engine's struct (the engine is not rebuilt here): a serializable map
 * whose keys ignore case, "vendorName" and "vendorname" being one key.
 */
package coldfusion.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

public class Struct extends TreeMap<String, Object> {

    public Struct() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * A deep copy: nested structs, arrays and values are copied too.
     */
    public Object duplicate() throws IllegalAccessException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
