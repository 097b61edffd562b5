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
        Map.Entry<String, ComponentPage> missing = firstMissingFunction(false);
        if (missing != null) {
            throw new ApplicationException("Component " + fullName + " does not implement the function "
                    + missing.getKey() + " of the interface " + missing.getValue().file.getName() + ".");
        }
    }

    public boolean needDefaultMethodResolution() throws Throwable {
        return firstMissingFunction(true) != null;
    }

    /**
     * The first interface function, with or without a body, that this component lacks, and its
     * interface; null when there is none.
     */
    private Map.Entry<String, ComponentPage> firstMissingFunction(boolean withBody) throws Throwable {
        for (ComponentPage iface : interfaces()) {
            for (Map.Entry<String, Boolean> f : iface.functions.entrySet()) {
                if (f.getValue() == withBody && !functions.containsKey(f.getKey())) {
                    return Map.entry(f.getKey(), iface);
                }
            }
        }
        return null;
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
