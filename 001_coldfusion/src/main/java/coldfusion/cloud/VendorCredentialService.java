/*
 * Keeps named AWS and Azure cloud credentials in a ConfigMap keyed by alias, reads it from a file
 * in load() and turns entries into VendorCredential objects. The fields listed in
 * fieldsToBeEncrypted are stored encrypted with the PasswordUtils seed and are decrypted only in
 * the copies handed out. Each change validates the data with transform, updates the map and calls
 * store to rewrite the file. After start() the service observes PasswordUtils, and when the seed
 * changes it re-encrypts the stored fields. Credentials can also come from the application scope
 * or from an inline struct, through getVendorCredential.
 */
package coldfusion.cloud;

import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.azure.AzureCredential;
import coldfusion.cloud.azure.ServiceBusKeyBasedCredential;
import coldfusion.cloud.azure.ServiceBusTokenBasedCredential;
import coldfusion.cloud.consumer.AWSCredentialConsumer;
import coldfusion.cloud.consumer.AzureCredentialConsumer;
import coldfusion.cloud.consumer.ServiceBusKeyBasedCredentialConsumer;
import coldfusion.cloud.consumer.ServiceBusTokenBasedCredentialConsumer;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.StructUtil;
import coldfusion.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;

public class VendorCredentialService extends ServiceBase implements Observer, StructUtil {

    private Logger logger = CFLogs.SERVER_LOG;
    ValidatorFiller filler = ValidatorFiller.INSTANCE;
    private File vendorCredentialFile;
    private ConfigMap credentialSetting;
    /**
     * Last seed reported by PasswordUtils; it stays null until the first update, which is only
     * recorded.
     */
    private String seed;
    private static final String CLOUD_CREDENTIALS_LIST_KEY = "CLOUDCREDENTIALS";
    private static final String ALIAS_KEY = "ALIAS";
    /**
     * Mask shown in place of the AWS secret access key; modifyCredentialsData treats a submitted
     * value equal to it as unchanged.
     */
    private static final String staticpassword = "***************";
    /**
     * Names of the fields held encrypted in the stored map; all other fields stay as given.
     */
    private static final Set<String> fieldsToBeEncrypted = SetUtils.unmodifiableSet(new HashSet<String>(Arrays.asList("secretAccessKey", "accessKeyId", "connectionString")));


    public VendorCredentialService(File vendorCredentialFile) {
        this.vendorCredentialFile = vendorCredentialFile;
    }

    /**
     * Validates, encrypts and stores a new credential under its alias. It works on a duplicate, so
     * the caller's struct keeps its plain-text values. Validation runs on plain text before
     * encryption, and a duplicate alias is rejected before anything is put or written.
     */
    public synchronized void addCredentialsData(Struct struct) {
        if(Objects.isNull(struct)) {
            throw new ValidationException("null input");
        }
        Struct structCopy = null;
        try {
            structCopy = (Struct) struct.duplicate();
        }
        catch(IllegalAccessException e) {
            throw new RuntimeException("Unable to make a copy of Struct!");
        }
        VendorCredential credential = transform(structCopy, true);
        encryptField(structCopy);
        if(credentialSetting.containsKey(credential.getAlias())) {
            throw new ValidationException(credential.getAlias() + " alias already exists.");
        }
        this.credentialSetting.put(credential.getAlias(), structCopy);
        store();
    }

    /**
     * Encrypts in place with the seed PasswordUtils currently reports; fields that are absent are
     * skipped.
     */
    private void encryptField(final Struct struct) {
        fieldsToBeEncrypted.forEach(fieldName -> {
            if(struct.containsKey(fieldName)) {
                struct.put(fieldName, PasswordUtils.encryptPassword((String)struct.get(fieldName), PasswordUtils.getInstance().getSeedValue()));
            }
        });
    }

    /**
     * Decrypts in place with the seed passed in, which lets reEncryptPasswords supply the previous
     * seed.
     */
    private void decryptField(final Struct struct, String seed) {
        fieldsToBeEncrypted.forEach(fieldName -> {
            if(struct.containsKey(fieldName)) {
                struct.put(fieldName, PasswordUtils.decryptPassword((String)struct.get(fieldName), seed));
            }
        });
    }

    /**
     * Each entry is copied with putAll into a new Struct and decrypted there, so the stored
     * entries stay encrypted.
     */
    public synchronized List<Struct> getAllCredentialsData() {
        Collection<Map> credentials = credentialSetting.values();

        // Return decrypted copies instead of references to the stored data.

        return credentials.stream().map(cred -> {
            Struct struct = new Struct();
            struct.putAll(cred);
            decryptField(struct, PasswordUtils.getInstance().getSeedValue());
            return struct;
        }).collect(Collectors.toList());
    }

    /**
     * Rejects a null, empty or unknown alias before removing anything, then rewrites the file.
     */
    public synchronized void deleteCredentialsData(String alias) {
        if(alias == null || alias.equals("")) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "deleteCredEmptyAlias"));
        }
        if(!credentialSetting.containsKey(alias)) {
            throw new CredentialDoesNotExistException(alias);
        }
        credentialSetting.remove(alias);
        store();
    }

    /**
     * returns credential data for given alias for cloud credential service.
     * The secret access key of AWS credential data is masked.
     */
    public Struct getCredentialDataForCFAdmin(String alias) {
        // getCredentialData returns a fresh copy, so masking it leaves the stored entry untouched.
        Struct cred =  getCredentialData(alias);
        removeSecretKey(cred);
        return cred;
    }

    /**
     * returns credential data for given alias for cloud credential service.
     * Send all fields for AWS credentials
     */
    public synchronized Struct getCredentialData(String alias) {

        if(alias == null || alias.equals("")) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "getCredEmptyAlias"));
        }

        // An unknown alias gives a null map here and falls through to
        // CredentialDoesNotExistException.
        Map credMap = (Map) credentialSetting.get(alias);
        if(credMap != null) {
            Struct vendorCred = new Struct();
            //this has to be a clone operation to get a separate instance.

            vendorCred.putAll(credMap);
            decryptField(vendorCred, PasswordUtils.getInstance().getSeedValue());
            return vendorCred;
        }
        throw new CredentialDoesNotExistException(alias);
    }

    /**
     * Masks the secret access key of AWS credential data.
     */
    private void removeSecretKey(Struct struct) {
        // Only AWS entries are masked; the vendor name is compared in upper case, so "aws" also
        // matches.
        String vendorName = (String) struct.get("vendorName");
        if(vendorName.toUpperCase().equals(CloudVendorName.AWS.toString()))
            struct.put("secretAccessKey", staticpassword);
    }

    /**
     * Unlike getCredentialData, an unknown alias gives null rather than an exception; a known one
     * is decrypted and then converted by transform.
     */
    public synchronized VendorCredential getCredential(String alias) {
        if(credentialSetting.containsKey(alias)) {
            Struct struct = getCredentialData(alias);
            return transform(struct);
        }
        return null;
    }

    /**
     * Updates an existing credential and keeps its alias. When the vendor name is unchanged, the
     * new fields are merged over the decrypted old ones; when it changes, the new struct replaces
     * the entry. The result is then validated, encrypted and written back.
     */
    public synchronized void modifyCredentialsData(String oldAlias, Struct struct){
        if(Objects.isNull(oldAlias)) {
            throw new ValidationException("oldAlias is null.");
        }
        if(oldAlias.equals("")) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "aliasKeyEmpty"));
        }
        if(Objects.isNull(struct)) {
            throw new ValidationException("config struct is null");
        }

        if(!credentialSetting.containsKey(oldAlias)) {
            throw new ValidationException("oldAlias : " + oldAlias + " is not present.");
        }
        Struct oldStruct= getCredentialData(oldAlias);

        String oldSecretAccessKey = null , newSecretAccessKey =  null;
        // A missing vendor name means the vendor is kept, so the merge path below is taken.
        if(!struct.containsKey("vendorname")){
            struct.put("vendorname", oldStruct.get("vendorname"));
        }
        // When both sides are AWS, the old and submitted secrets are kept so that a masked value
        // can be undone after the merge.
        if(oldStruct.get("vendorname").equals("AWS") && struct.get("vendorname").equals("AWS")){
            oldSecretAccessKey = (String) oldStruct.get("secretaccesskey");
            newSecretAccessKey = (String) struct.get("secretaccesskey");
        }

        if(oldStruct.get("vendorname").equals(struct.get("vendorname")) ) {
            oldStruct.putAll(struct);
        }

        // A secret sent back equal to the mask, as getCredentialDataForCFAdmin returns it,
        // restores the old secret instead of storing the mask.
        if(oldSecretAccessKey != null && newSecretAccessKey != null && newSecretAccessKey.equals(staticpassword)){
            oldStruct.put("secretaccesskey", oldSecretAccessKey);
        }

        // This check runs after the merge but before anything is put or stored, so a rejected call
        // leaves the saved entry as it was.
        if(struct.containsKey("alias")) {
            throw new ValidationException("Alias cannot be modified once created. Please create credentials with a new alias");
        }

        // When the vendor changed, the old fields are dropped. The caller's struct becomes the
        // stored entry and gets the old alias, so it is modified here and encrypted in place
        // below.
        if(!oldStruct.get("vendorname").equals(struct.get("vendorname"))){
            oldStruct = struct;
            oldStruct.put("alias", oldAlias);
        }

        // transform validates the final entry; a failure throws before encryption and storage.
        VendorCredential vendorCredential = transform(oldStruct);
        vendorCredential.setAlias(oldAlias); // Prevent change in alias
        encryptField(oldStruct);
        this.credentialSetting.put(oldAlias, oldStruct);
        store();

    }

    @Override
    public void start() throws ServiceException {
        super.start();
        // Registering as an observer is what lets seed changes reach update.
        PasswordUtils.getInstance().addObserver(this);
    }

    @Override
    public void load() throws ServiceException {
        try {
            // The path is made canonical before reading, and store writes to that same path.
            this.vendorCredentialFile = Utils.getCanonicalFile(this.vendorCredentialFile);
            // When deserialize yields null, an empty map named cloudConfig is used instead.
            if ((this.credentialSetting = (ConfigMap) deserialize(this.vendorCredentialFile)) == null) {
                credentialSetting = new ConfigMap(this, "cloudConfig");
            }
        } catch (final Exception e) {
            logger.error("Error while starting vendor credential service " + e.getMessage(), e);
            throw new ServiceException(e);
        }

    }

    public void store() {
        // Writes the whole map to the canonical file, with the listed fields still encrypted.
        serialize(this.credentialSetting, this.vendorCredentialFile);
    }

    public Map getResourceBundle() {
        // Built on the first call; the inherited rb map is reused after that.
        if (this.rb == null) {
            (this.rb = new HashMap()).put("cloudConfig.formats", "coldfusion.server.MapFormatter");
            this.rb.put("cloudConfig.value", "");
        }
        return this.rb;
    }

    public void update(final Observable o, final Object arg) {
        String oldSeed = this.seed;
        // Only non-empty string seeds from PasswordUtils are taken. The first one is just
        // recorded, since there is no older seed to decrypt with; later ones trigger re-encryption
        // under the service lock.
        if (o instanceof PasswordUtils && arg != null && arg instanceof String) {
            final String seedVal = (String) arg;
            if (seedVal != null && seedVal.length() > 0) {
                this.seed = seedVal;
                if (oldSeed == null) {
                    return;
                }
                synchronized (this) {
                    this.reEncryptPasswords(oldSeed);
                }
            }
        }
    }

    /**
     * For each stored entry, the fields are decrypted with the old seed and encrypted again with
     * the seed PasswordUtils now reports; the file is then rewritten.
     */
    private void reEncryptPasswords(final String oldSeed) {

        credentialSetting.forEach((k,v) -> {
            decryptField((Struct) v, oldSeed);
            encryptField((Struct) v);
        });
        this.store();
    }

    public String getSeed() {
        return this.seed;
    }

    public VendorCredential fromApplicationScope(String alias) {
        // The alias is trimmed, so " myAlias " finds myAlias; a blank alias throws.
        alias = alias.trim();
        if(alias.isEmpty()) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "emptyCredentialAlias"));
        }
        Struct struct = null;
        ApplicationScope appScope = (ApplicationScope) FusionContext.getApplicationScope();
        // Outside an application there is no scope, so nothing is found.
        if(appScope == null)
            return null;
        // The CLOUDCREDENTIALS list in the application settings is searched for the entry whose
        // ALIAS matches.
        List cloudCredentials = (List) appScope.getApplicationSettingsMap().get(CLOUD_CREDENTIALS_LIST_KEY);
        //for each of the list, check if alias matches
        struct = getStructFromList(cloudCredentials, ALIAS_KEY, alias);
        if(struct != null)
            return transform(struct);
        return null;
    }

    /**
     * Accepts either a credential struct or a value naming an alias. A struct without an alias
     * gets a generated one, "alias" followed by the current time in milliseconds, and is then
     * converted. Any other value is read as a string alias: the application-scope list is searched
     * first, then the stored credentials, and the result is null if neither has it.
     */
    public VendorCredential getVendorCredential(Object vendorCredential) {

        VendorCredential credential ;
        if(vendorCredential instanceof Struct) {
            if(((Struct) vendorCredential).get("alias") == null) {
                ((Struct) vendorCredential).put("alias", "alias"+String.valueOf(System.currentTimeMillis()));
            }
            credential = transform((Struct)vendorCredential);
        } else {
            credential =  fromApplicationScope(FieldTypecastUtil.INSTANCE.getStringProperty(vendorCredential));
            if(credential == null) {
                credential = getCredential(FieldTypecastUtil.INSTANCE.getStringProperty(vendorCredential));
            }
        }

        return credential;
    }

    public VendorCredential transform(Struct struct) {
        return transform(struct, false);
    }

    /**
     * Checks run in order: the struct is not empty, the alias is present when checkAlias is set,
     * and the vendor name is present, non-empty and names a CloudVendorName constant. The name
     * goes to valueOf, which is case-sensitive, so "aws" fails where "AWS" passes.
     */
    public VendorCredential transform(Struct struct, boolean checkAlias) {
        if(struct.isEmpty()) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "emptyCloudCredentialStruct"));
        }
        if(checkAlias && struct.get("alias") == null || "".equals(struct.get("alias"))) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "cloudAliasNotFound"));
        }
        if(struct.get("vendorName") == null) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "cloudVendorNameNotFound"));
        }
        if (struct.get("vendorName").equals("")) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "cloudVendorNameEmpty"));
        }

        CloudVendorName vendorName = null;
        try {
            vendorName = CloudVendorName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(struct.get("vendorName")));
        }
        catch (IllegalArgumentException e) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "invalidCloudVendorName"));
        }

        // Each vendor fills its own credential type through ValidatorFiller, using a consumer that
        // matches that type.
        switch(vendorName) { // note that all exceptions are unchecked exceptions
            case AWS:
                // region, access key id and secret access key are all required
                if(struct.get("region") == null || struct.get("region").equals(""))
                    throw new ValidationException(RB.getString(VendorCredentialService.class, "AWSRegionNotFound"));
                if(struct.get("accessKeyId") == null || struct.get("accessKeyId").equals(""))
                    throw new ValidationException(RB.getString(VendorCredentialService.class, "AWSAccessKeyIdNotFound"));
                if(struct.get("secretAccessKey") == null || struct.get("secretAccessKey").equals(""))
                    throw new ValidationException(RB.getString(VendorCredentialService.class, "AWSSecretAccessKeyNotFound"));
                AWSCredential awsCredential = new AWSCredential();
                filler.fillObject(awsCredential, struct, new AWSCredentialConsumer());
                return awsCredential;
            case AZURE:
                // the kind of Azure credential is chosen by the number of fields
                int fieldCount = struct.keySet().size();
                // The count covers every key in the struct, including alias and vendorName. Five
                // keys give a token-based Service Bus credential, six give a key-based one, and
                // any other count gives a plain Azure credential.
                switch (fieldCount){
                    case 5:
                        ServiceBusTokenBasedCredential tokenBasedCredential = new ServiceBusTokenBasedCredential();
                        filler.fillObject(tokenBasedCredential, struct, new ServiceBusTokenBasedCredentialConsumer());
                        return tokenBasedCredential;
                    case 6:
                        ServiceBusKeyBasedCredential keyBasedCredential = new ServiceBusKeyBasedCredential();
                        filler.fillObject(keyBasedCredential, struct, new ServiceBusKeyBasedCredentialConsumer());
                        return keyBasedCredential;
                    default:
                        AzureCredential azureCredential = new AzureCredential();
                        filler.fillObject(azureCredential, struct, new AzureCredentialConsumer());
                        return azureCredential;
                }
            // Reached for any vendor constant that has no case above.
            default:
                throw new ValidationException(vendorName.name() + " : is not configured with VendorCredentialService");

        }
    }

    /**
     * A non-static inner class, so each instance is created through an instance of the service; it
     * keeps the alias that was not found in credentialAlias.
     */
    public class CredentialDoesNotExistException extends ApplicationException {

        public String credentialAlias;

        public CredentialDoesNotExistException(String credAlias) {
            credentialAlias = credAlias;
        }

    }

}
