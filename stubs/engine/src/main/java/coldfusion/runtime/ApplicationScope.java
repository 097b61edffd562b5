/*
 * Stand-in for the language engine's application scope (the engine is not rebuilt here): the
 * settings an application declares, such as CLOUDCREDENTIALS.
 */
package coldfusion.runtime;

import java.util.Map;

public class ApplicationScope {

    private final Map settings = new Struct();

    public Map getApplicationSettingsMap() {
        return settings;
    }
}
