/*
 * Copies the namespace, entity path, key name and key from a struct onto a key-based Service Bus
 * credential. ValidatorFiller.fillObject has already set the alias and vendor when it calls this.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.azure.ServiceBusKeyBasedCredential;
import coldfusion.runtime.Struct;

import java.util.function.BiConsumer;

import static coldfusion.cloud.util.FieldTypecastUtil.INSTANCE;

public class ServiceBusKeyBasedCredentialConsumer implements BiConsumer<ServiceBusKeyBasedCredential, Struct> {

    @Override
    public void accept(ServiceBusKeyBasedCredential credential, Struct struct) {
        // Each value is turned into text, and a null value stays null.
        credential.setFullyQualifiedNamespace(INSTANCE.getStringProperty(struct.get("fullyQualifiedNamespace")));
        credential.setEntityPath(INSTANCE.getStringProperty(struct.get("entityPath")));
        credential.setSharedAccessKeyName(INSTANCE.getStringProperty(struct.get("sharedAccessKeyName")));
        credential.setSharedAccessKey(INSTANCE.getStringProperty(struct.get("sharedAccessKey")));
    }
}
