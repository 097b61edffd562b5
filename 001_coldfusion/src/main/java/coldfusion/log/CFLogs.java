/*
 * Holds shared loggers; SERVER_LOG writes through the log4j logger named server.
 */
package coldfusion.log;

public class CFLogs {

    public static final Logger SERVER_LOG = new Logger("server");
}
