/*
 * Lists the supported cloud services, each bound to the vendor that offers it, and looks services
 * up by name.
 */
package coldfusion.cloud;

import java.util.stream.Stream;

public enum CloudServiceName {
    S3(CloudVendorName.AWS),
    SQS(CloudVendorName.AWS),
    SNS(CloudVendorName.AWS),
    DYNAMODB(CloudVendorName.AWS),
    LAMBDA(CloudVendorName.AWS),
    AZURE_BLOB(CloudVendorName.AZURE),
    SERVICE_BUS(CloudVendorName.AZURE),
    ;

    private CloudVendorName vendorName;

    CloudServiceName(final CloudVendorName vendorName) {
        this.vendorName = vendorName;
    }

    /**
     * True only when the given vendor is the one this service was declared with.
     */
    boolean isValidVendor(final CloudVendorName vendorName) {
        return this.vendorName == vendorName;
    }

    public static CloudServiceName fromName(final String name) {
        // Matches the constant name ignoring case, so "s3" gives S3; an unknown or null name gives
        // null.
        return Stream.of(CloudServiceName.values()).filter(c -> c.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
