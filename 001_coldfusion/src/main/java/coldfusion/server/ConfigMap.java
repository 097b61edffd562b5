package coldfusion.server;

import java.util.HashMap;
import java.util.Map;

/**
 * A named map of settings that belongs to a service and is serialized with it.
 */
public class ConfigMap extends HashMap<String, Map> {

    private transient ServiceBase service;
    private final String name;

    public ConfigMap(ServiceBase service, String name) {
        this.service = service;
        this.name = name;
    }
}
