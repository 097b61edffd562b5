/*
 * Wraps one named log4j logger and offers only error, which passes the message and throwable
 * straight through.
 */
package coldfusion.log;

/**
 * A server log, written through log4j.
 */
public class Logger {

    private final org.apache.log4j.Logger log;

    public Logger(String name) {
        this.log = org.apache.log4j.Logger.getLogger(name);
    }

    public void error(String message, Throwable throwable) {
        log.error(message, throwable);
    }
}
