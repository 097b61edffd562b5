package coldfusion.server;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of settings that a service serializes with it.
 */
public class ConfigMap extends HashMap<String, Map> {

    public ConfigMap(ServiceBase service, String name) {
    }
}
