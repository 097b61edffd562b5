package coldfusion.cloud.util;

public enum FieldTypecastUtil {
    INSTANCE;

    /**
     * The value as text; null stays null.
     */
    public String getStringProperty(Object value) {
        return value == null ? null : value.toString();
    }
}
