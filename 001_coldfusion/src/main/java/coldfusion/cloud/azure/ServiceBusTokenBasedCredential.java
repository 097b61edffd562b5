/*
 * Fields for Service Bus sign-in with a shared access signature.
 * ServiceBusTokenBasedCredentialConsumer sets each one from the struct key of the same name, and
 * none is checked.
 */
package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

/**
 * A Service Bus credential that signs in with a shared access signature token.
 */
public class ServiceBusTokenBasedCredential extends VendorCredential {

    private String fullyQualifiedNamespace;
    private String entityPath;
    /**
     * The signature text is stored as given; this class neither reads nor checks its expiry or
     * form.
     */
    private String sharedAccessSignature;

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

    public String getSharedAccessSignature() {
        return sharedAccessSignature;
    }

    public void setSharedAccessSignature(String sharedAccessSignature) {
        this.sharedAccessSignature = sharedAccessSignature;
    }
}
