/*
 * Stand-in for the language engine's compiled component page (the engine is not rebuilt here):
 * a component file read as plain script syntax,
 *   [abstract] component [implements="I1,I2"] { function f() {...} }
 *   interface { function f(); function g() {...} }
 */
package coldfusion.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComponentPage {

    private static final Pattern COMMENTS = Pattern.compile("//[^\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern HEADER = Pattern.compile("^\\s*(abstract\\s+)?(component|interface)\\b([^{]*)\\{");
    private static final Pattern IMPLEMENTS = Pattern.compile("implements\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FUNCTION = Pattern.compile("\\bfunction\\s+(\\w+)\\s*\\([^)]*\\)[^{;]*([{;])");

    final File file;
    final boolean isAbstract;
    final boolean isInterface;
    final List<String> implementsList = new ArrayList<>();
    /** Function name to whether it has a body. */
    final Map<String, Boolean> functions = new LinkedHashMap<>();

    public ComponentPage(File file) throws IOException {
        this.file = file;
        String text = COMMENTS.matcher(Files.readString(file.toPath())).replaceAll("");
        Matcher header = HEADER.matcher(text);
        if (!header.find()) {
            throw new ApplicationException(file + " is not a component or an interface.");
        }
        isAbstract = header.group(1) != null;
        isInterface = header.group(2).equals("interface");
        Matcher impl = IMPLEMENTS.matcher(header.group(3));
        if (impl.find()) {
            for (String name : impl.group(1).split(",")) {
                if (!name.trim().isEmpty()) {
                    implementsList.add(name.trim());
                }
            }
        }
        Matcher function = FUNCTION.matcher(text);
        while (function.find()) {
            functions.put(function.group(1), function.group(2).equals("{"));
        }
    }

    public boolean isAbstract() {
        return isAbstract;
    }
}
