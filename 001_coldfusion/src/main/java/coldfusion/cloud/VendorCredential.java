package coldfusion.cloud;

/**
 * A credential for a cloud call: its alias and vendor. The subclasses add the vendor's fields.
 */
public class VendorCredential {

    private String alias;
    private CloudVendorName vendorName;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public CloudVendorName getVendorName() {
        return vendorName;
    }

    public void setVendorName(CloudVendorName vendorName) {
        this.vendorName = vendorName;
    }
}
