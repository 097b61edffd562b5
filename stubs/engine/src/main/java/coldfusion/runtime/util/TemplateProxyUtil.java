/*
 * Stand-in for the language engine (not rebuilt here).
 */
package coldfusion.runtime.util;

import coldfusion.runtime.ComponentPage;

public class TemplateProxyUtil {

    public static boolean isAbstractComponent(ComponentPage page) {
        return page.isAbstract();
    }
}
