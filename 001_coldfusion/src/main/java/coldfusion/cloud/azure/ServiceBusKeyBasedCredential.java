/*
 * Fields for key-based Service Bus sign-in. ServiceBusKeyBasedCredentialConsumer sets each one
 * from the struct key of the same name, and nothing here checks or requires any of them.
 */
package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

/**
 * A Service Bus credential that signs in with a shared access key and its name.
 */
public class ServiceBusKeyBasedCredential extends VendorCredential {

    /**
     * Kept as text exactly as given; it is null when the struct value was null.
     */
    private String fullyQualifiedNamespace;
    private String entityPath;
    /**
     * The key name and the key are meant to be used together, but each is set on its own, so one
     * can be null while the other is not.
     */
    private String sharedAccessKeyName;
    private String sharedAccessKey;

    public String getFullyQualifiedNamespace() {
        return fullyQualifiedNamespace;
    }

    public void setFullyQualifiedNamespace(String fullyQualifiedNamespace) {
        this.fullyQualifiedNamespace = fullyQualifiedNamespace;
    }

    public String getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(String entityPath) {
        this.entityPath = entityPath;
    }

    public String getSharedAccessKeyName() {
        return sharedAccessKeyName;
    }

    public void setSharedAccessKeyName(String sharedAccessKeyName) {
        this.sharedAccessKeyName = sharedAccessKeyName;
    }

    public String getSharedAccessKey() {
        return sharedAccessKey;
    }

    public void setSharedAccessKey(String sharedAccessKey) {
        this.sharedAccessKey = sharedAccessKey;
    }
}
