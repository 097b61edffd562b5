/*
 * Copies the namespace, entity path and shared access signature from a struct onto a token-based
 * Service Bus credential. Each value is turned into text, and a null value stays null.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.azure.ServiceBusTokenBasedCredential;
import coldfusion.runtime.Struct;

import java.util.function.BiConsumer;

import static coldfusion.cloud.util.FieldTypecastUtil.INSTANCE;

public class ServiceBusTokenBasedCredentialConsumer implements BiConsumer<ServiceBusTokenBasedCredential, Struct> {

    @Override
    public void accept(ServiceBusTokenBasedCredential credential, Struct struct) {
        credential.setFullyQualifiedNamespace(INSTANCE.getStringProperty(struct.get("fullyQualifiedNamespace")));
        credential.setEntityPath(INSTANCE.getStringProperty(struct.get("entityPath")));
        credential.setSharedAccessSignature(INSTANCE.getStringProperty(struct.get("sharedAccessSignature")));
    }
}
