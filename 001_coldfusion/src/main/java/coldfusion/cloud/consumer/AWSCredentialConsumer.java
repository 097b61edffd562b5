/*
 * Copies region, accessKeyId and secretAccessKey from a struct onto an AWS credential, each
 * through its toString text. ValidatorFiller.fillObject sets the alias and vendor before it calls
 * this.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.aws.AWSCredential;
import coldfusion.runtime.Struct;

import java.util.function.BiConsumer;

import static coldfusion.cloud.util.FieldTypecastUtil.INSTANCE;

public class AWSCredentialConsumer implements BiConsumer<AWSCredential, Struct> {

    @Override
    public void accept(AWSCredential credential, Struct struct) {
        // A null value leaves the field null instead of making it text.
        credential.setRegion(INSTANCE.getStringProperty(struct.get("region")));
        credential.setAccessKeyId(INSTANCE.getStringProperty(struct.get("accessKeyId")));
        credential.setSecretAccessKey(INSTANCE.getStringProperty(struct.get("secretAccessKey")));
    }
}
