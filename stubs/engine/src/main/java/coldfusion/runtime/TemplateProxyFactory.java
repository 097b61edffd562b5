/*
 * Stand-in for the language engine's component loader (the engine is not rebuilt here): finds a
 * component file by its dotted name and loads it into a new instance.
 */
package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateProxyFactory {

    /**
     * A dotted name a.b.C is the file a/b/C.cfc under the page context's folder, else under each
     * package of the import list ("com.x" or "com.x.*", separated by commas). Gives back the file
     * and its full dotted name.
     */
    public static Object[] getTemplateFileHelper(String name, NeoPageContext pageContext, String importList) {
        List<String> candidates = new ArrayList<>();
        candidates.add(name);
        if (importList != null) {
            for (String pkg : importList.split(",")) {
                pkg = pkg.trim();
                if (pkg.endsWith(".*")) {
                    pkg = pkg.substring(0, pkg.length() - 2);
                }
                if (!pkg.isEmpty()) {
                    candidates.add(pkg + "." + name);
                }
            }
        }
        for (String fullName : candidates) {
            File file = new File(pageContext.getRoot(), fullName.replace('.', File.separatorChar) + ".cfc");
            if (file.isFile()) {
                return new Object[] {file, fullName};
            }
        }
        throw new ApplicationException("Could not find the component or interface " + name + ".");
    }

    /**
     * Loads the file into a new instance.
     */
    public static TemplateProxy resolveName(TemplateProxy cfcThis, NeoPageContext pageContext, File cfcFile, String fullName,
            boolean createInstance, Map initArgs) throws Throwable {
        return new TemplateProxy(new ComponentPage(cfcFile), fullName, pageContext);
    }

    /**
     * A new instance of the instance's page.
     */
    public static TemplateProxy resolveNameForDuplicate(TemplateProxy cfcThis, NeoPageContext pageContext) {
        return new TemplateProxy(cfcThis.page, cfcThis.fullName, pageContext);
    }

    /**
     * The full name and a metadata map: name, fullname, path, type (component or interface),
     * abstract, implements and functions.
     */
    public static ComponentProxyFactory.MetaInfo getMetaInfo(NeoPageContext pageContext, File cfcFile, String fullName) throws Throwable {
        ComponentPage page = new ComponentPage(cfcFile);
        Struct metadata = new Struct();
        metadata.put("name", fullName.substring(fullName.lastIndexOf('.') + 1));
        metadata.put("fullname", fullName);
        metadata.put("path", cfcFile.getCanonicalPath());
        metadata.put("type", page.isInterface ? "interface" : "component");
        metadata.put("abstract", page.isAbstract);
        metadata.put("implements", new ArrayList<>(page.implementsList));
        metadata.put("functions", new ArrayList<>(page.functions.keySet()));
        return new ComponentProxyFactory.MetaInfo(fullName, metadata);
    }
}
