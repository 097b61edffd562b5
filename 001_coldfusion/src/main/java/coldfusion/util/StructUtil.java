package coldfusion.util;

import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;

public interface StructUtil {

    /**
     * The first struct of the list whose key holds the value; null for no list or no match.
     */
    default Struct getStructFromList(List list, String key, Object value) {
        if (list == null) {
            return null;
        }
        for (Object item : list) {
            if (item instanceof Map && value.equals(((Map) item).get(key))) {
                if (item instanceof Struct) {
                    return (Struct) item;
                }
                Struct struct = new Struct();
                struct.putAll((Map) item);
                return struct;
            }
        }
        return null;
    }
}
