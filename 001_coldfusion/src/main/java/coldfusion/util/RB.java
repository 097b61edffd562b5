package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages kept in a properties file beside the class that shows them
 * (coldfusion/cloud/VendorCredentialService.properties for VendorCredentialService).
 */
public class RB {

    private static final Map<Class, Properties> bundles = new ConcurrentHashMap<>();

    /**
     * The message under the key, formatted with the arguments; the key itself when there is none.
     */
    public static String getString(Class cls, String key, Object... args) {
        Properties bundle = bundles.computeIfAbsent(cls, c -> {
            Properties props = new Properties();
            try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".properties")) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return props;
        });
        String message = bundle.getProperty(key);
        return message == null ? key : MessageFormat.format(message, args);
    }
}
