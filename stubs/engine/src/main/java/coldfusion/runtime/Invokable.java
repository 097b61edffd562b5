/*
 * Stand-in for the language engine (not rebuilt here): what a proxy factory hands back.
 */
package coldfusion.runtime;

public interface Invokable {
}
