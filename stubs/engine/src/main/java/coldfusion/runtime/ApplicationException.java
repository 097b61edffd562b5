/*
 * Stand-in for the language engine's application error (the engine is not rebuilt here).
 */
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {

    public ApplicationException() {
    }

    public ApplicationException(String message) {
        super(message);
    }
}
