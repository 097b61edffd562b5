/*
 * Stand-in for the language engine's interface errors (the engine is not rebuilt here).
 */
package coldfusion.runtime;

public class InterfaceRuntimeExceptions {

    public static void throwCreateInterfaceException(String name) {
        throw new ApplicationException(name + " is an interface and cannot be created.");
    }
}
