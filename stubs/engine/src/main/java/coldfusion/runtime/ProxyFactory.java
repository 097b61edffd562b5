/*
 * Stand-in for the language engine (not rebuilt here): a factory of proxies by name.
 */
package coldfusion.runtime;

import java.util.Map;

public abstract class ProxyFactory {

    public abstract Invokable getProxy(String name, Map propMap) throws Throwable;
}
