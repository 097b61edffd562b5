package coldfusion.cloud.util;

import coldfusion.cloud.CloudVendorName;
import coldfusion.cloud.VendorCredential;
import coldfusion.runtime.Struct;

import java.util.function.BiConsumer;

public enum ValidatorFiller {
    INSTANCE;

    /**
     * Sets the alias and vendor that every credential has, then lets the consumer set the fields
     * of that kind of credential.
     */
    public <T extends VendorCredential> T fillObject(T credential, Struct struct, BiConsumer<T, Struct> consumer) {
        credential.setAlias(FieldTypecastUtil.INSTANCE.getStringProperty(struct.get("alias")));
        credential.setVendorName(CloudVendorName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(struct.get("vendorName"))));
        consumer.accept(credential, struct);
        return credential;
    }
}
