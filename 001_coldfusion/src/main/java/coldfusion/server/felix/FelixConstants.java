/*
 * Holds shared package manager command names, such as purgecache.
 */
package coldfusion.server.felix;

public class FelixConstants {

    public static final String PURGECACHE_COMMAND = "purgecache";
}
