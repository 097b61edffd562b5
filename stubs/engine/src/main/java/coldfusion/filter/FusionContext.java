/*
 * Stand-in for the language engine's request context (the engine is not rebuilt here): the
 * application scope of the current request, which a caller sets for the current thread.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;

public class FusionContext {

    private static final ThreadLocal<ApplicationScope> applicationScope = new ThreadLocal<>();

    public static ApplicationScope getApplicationScope() {
        return applicationScope.get();
    }

    public static void setApplicationScope(ApplicationScope scope) {
        applicationScope.set(scope);
    }
}
