/*
 * Vendors a credential can name; ValidatorFiller matches vendorName text exactly.
 */
package coldfusion.cloud;

public enum CloudVendorName {
    AWS,
    AZURE
}
