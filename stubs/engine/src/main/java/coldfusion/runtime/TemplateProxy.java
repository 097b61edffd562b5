/*
 * Stand-in for the language engine's component instance (the engine is not rebuilt here).
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateProxy implements Invokable {

    public ComponentPage page;
    final String fullName;
    final NeoPageContext pageContext;
    /** The functions of this instance: its own, and the default ones taken from its interfaces. */
    final Map<String, Boolean> functions;
    private List<ComponentPage> interfaces;

    TemplateProxy(ComponentPage page, String fullName, NeoPageContext pageContext) {
        this.page = page;
        this.fullName = fullName;
        this.pageContext = pageContext;
        this.functions = new LinkedHashMap<>(page.functions);
    }

    public boolean isInterface() {
        return page.isInterface;
    }

    public String getFullName() {
        return fullName;
    }

    public Set<String> getFunctionNames() {
        return functions.keySet();
    }

    /**
     * Every function without a body in an interface that this component implements must be in
     * the component.
     */
    public void verifyInterfacesImpl(NeoPageContext pageContext) throws Throwable {
        for (ComponentPage iface : interfaces()) {
            for (Map.Entry<String, Boolean> f : iface.functions.entrySet()) {
                if (!f.getValue() && !functions.containsKey(f.getKey())) {
                    throw new ApplicationException("Component " + fullName + " does not implement the function "
                            + f.getKey() + " of the interface " + iface.file.getName() + ".");
                }
            }
        }
    }

    public boolean needDefaultMethodResolution() throws Throwable {
        for (ComponentPage iface : interfaces()) {
            for (Map.Entry<String, Boolean> f : iface.functions.entrySet()) {
                if (f.getValue() && !functions.containsKey(f.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes each interface function that has a body into this component when it lacks one.
     */
    public void resolveDefaultInterfaceMethods() throws Throwable {
        for (ComponentPage iface : interfaces()) {
            iface.functions.forEach((name, hasBody) -> {
                if (hasBody) {
                    functions.putIfAbsent(name, true);
                }
            });
        }
    }

    /**
     * The interfaces named in implements, looked up from the root and from this component's own
     * package.
     */
    private List<ComponentPage> interfaces() throws Throwable {
        if (interfaces == null) {
            List<ComponentPage> list = new ArrayList<>();
            String pkg = fullName.contains(".") ? fullName.substring(0, fullName.lastIndexOf('.')) : null;
            for (String name : page.implementsList) {
                Object[] found = TemplateProxyFactory.getTemplateFileHelper(name, pageContext, pkg);
                list.add(new ComponentPage((java.io.File) found[0]));
            }
            interfaces = list;
        }
        return interfaces;
    }
}
