/*
 * An AWS credential: a region and an access key pair. AWSCredentialConsumer sets all three from
 * struct keys of the same names, with no check on any of them.
 */
package coldfusion.cloud.aws;

import coldfusion.cloud.VendorCredential;

public class AWSCredential extends VendorCredential {

    private String region;
    private String accessKeyId;
    /**
     * Held as plain text; the getter returns it exactly as it was set.
     */
    private String secretAccessKey;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }
}
