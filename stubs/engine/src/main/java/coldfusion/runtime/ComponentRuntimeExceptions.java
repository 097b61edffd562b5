/*
 * Stand-in for the language engine's component errors (the engine is not rebuilt here).
 */
package coldfusion.runtime;

public class ComponentRuntimeExceptions {

    public static void throwCreateAbstractComponentException(String name) {
        throw new ApplicationException("Component " + name + " is abstract and cannot be created.");
    }
}
