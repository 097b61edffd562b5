package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * A service of the server: it is loaded from its settings file, then started, and it writes its
 * settings back with serialize.
 */
public abstract class ServiceBase {

    protected Map rb;

    public void load() throws ServiceException {
    }

    public void start() throws ServiceException {
    }

    /**
     * The object kept in the file, or null while there is no file yet.
     */
    protected Object deserialize(File file) throws IOException, ClassNotFoundException {
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    protected void serialize(Object object, File file) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
