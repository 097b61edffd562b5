/*
 * An Azure credential holding only a connection string, set by AzureCredentialConsumer from the
 * struct key connectionString.
 */
package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

public class AzureCredential extends VendorCredential {

    private String connectionString;

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }
}
