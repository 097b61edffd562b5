/*
 * Checked exception that wraps the cause of a failed load or start of a ServiceBase.
 */
package coldfusion.server;

public class ServiceException extends Exception {

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
