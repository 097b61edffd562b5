/*
 * Resolves a file to its canonical form, passing any IOException on.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;

public class Utils {

    public static File getCanonicalFile(File file) throws IOException {
        return file.getCanonicalFile();
    }
}
