/*
 * Sets an Azure credential's connection string from the struct's connectionString value as text.
 * The alias and vendor are left to ValidatorFiller.fillObject.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.azure.AzureCredential;
import coldfusion.runtime.Struct;

import java.util.function.BiConsumer;

import static coldfusion.cloud.util.FieldTypecastUtil.INSTANCE;

public class AzureCredentialConsumer implements BiConsumer<AzureCredential, Struct> {

    @Override
    public void accept(AzureCredential credential, Struct struct) {
        credential.setConnectionString(INSTANCE.getStringProperty(struct.get("connectionString")));
    }
}
