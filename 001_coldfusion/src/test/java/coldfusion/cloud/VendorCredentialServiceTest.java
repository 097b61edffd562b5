/*
 * Tests VendorCredentialService on a credentials file in a temporary folder. Each test starts from
 * four stored credentials: one AWS and three AZURE kinds. The helper start() builds a fresh
 * service on the same file, which is how the tests see what was written to disk. They cover secret
 * encryption and masking, merge and replace on modify, delete, alias lookup through inline
 * structs, application settings and the stored file, validation messages, and re-encryption when
 * the PasswordUtils seed changes.
 */
package coldfusion.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.azure.AzureCredential;
import coldfusion.cloud.azure.ServiceBusKeyBasedCredential;
import coldfusion.cloud.azure.ServiceBusTokenBasedCredential;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Struct;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class VendorCredentialServiceTest {

    @TempDir
    Path dir;
    File file;
    VendorCredentialService service;

    @BeforeEach
    void startService() throws Exception {
        // The seed file then goes under this folder's lib, because PasswordUtils falls back to
        // this system property when the environment has no CFUSION_HOME.
        System.setProperty("CFUSION_HOME", dir.toString());
        // PasswordUtils is one shared Observable, so services from earlier tests would otherwise
        // stay registered and be told of seed changes.
        PasswordUtils.getInstance().deleteObservers();
        file = dir.resolve("cloudcredentials.dat").toFile();
        service = start();
        service.addCredentialsData(struct("alias", "aws1", "vendorName", "AWS", "region", "us-east-1", "accessKeyId", "KEYID1",
                "secretAccessKey", "SECRET1"));
        // The three AZURE structs differ only in their fields (a connection string, a signature, a
        // key name and key), and each gives a different credential class, as checked after reload.
        service.addCredentialsData(struct("alias", "azure1", "vendorName", "AZURE", "connectionString", "CONN1"));
        service.addCredentialsData(struct("alias", "token1", "vendorName", "AZURE", "fullyQualifiedNamespace", "ns",
                "entityPath", "queue", "sharedAccessSignature", "sig"));
        service.addCredentialsData(struct("alias", "key1", "vendorName", "AZURE", "fullyQualifiedNamespace", "ns",
                "entityPath", "queue", "sharedAccessKeyName", "root", "sharedAccessKey", "key"));
    }

    /**
     * Each call reads the file afresh, and load must come before start.
     */
    private VendorCredentialService start() throws Exception {
        VendorCredentialService s = new VendorCredentialService(file);
        s.load();
        s.start();
        return s;
    }

    /**
     * Takes key, value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Struct struct(String... pairs) {
        Struct s = new Struct();
        for (int i = 0; i < pairs.length; i += 2) {
            s.put(pairs[i], pairs[i + 1]);
        }
        return s;
    }

    @Test
    void storesCredentialsWithSecretsEncrypted() throws Exception {
        assertEquals(4, service.getAllCredentialsData().size());
        assertTrue(service.getAllCredentialsData().contains(service.getCredentialData("aws1")));
        assertEquals("SECRET1", service.getCredentialData("aws1").get("secretAccessKey"));
        // The admin view masks the AWS secret with fifteen asterisks, yet shows the AZURE
        // connection string as it is.
        assertEquals("***************", service.getCredentialDataForCFAdmin("aws1").get("secretAccessKey"));
        assertEquals("CONN1", service.getCredentialDataForCFAdmin("azure1").get("connectionString"));
        // ISO-8859-1 maps every byte to a character, so the search for the plain values works
        // whatever bytes the file holds.
        String stored = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertFalse(stored.contains("SECRET1") || stored.contains("KEYID1") || stored.contains("CONN1"));
        VendorCredentialService reloaded = start();
        assertEquals("KEYID1", ((AWSCredential) reloaded.getCredential("aws1")).getAccessKeyId());
        assertInstanceOf(AzureCredential.class, reloaded.getCredential("azure1"));
        assertInstanceOf(ServiceBusTokenBasedCredential.class, reloaded.getCredential("token1"));
        assertEquals("key", ((ServiceBusKeyBasedCredential) reloaded.getCredential("key1")).getSharedAccessKey());
        assertNull(reloaded.getCredential("none"));
    }

    @Test
    void modifyMergesKeepsMaskedSecretAndReplacesOnVendorChange() throws Exception {
        // A value equal to the mask keeps the stored secret; other given fields are merged and
        // absent ones such as accessKeyId stay.
        service.modifyCredentialsData("aws1", struct("region", "eu-west-1", "secretAccessKey", "***************"));
        Struct aws = service.getCredentialData("aws1");
        assertEquals("eu-west-1", aws.get("region"));
        assertEquals("SECRET1", aws.get("secretAccessKey"));
        assertEquals("KEYID1", aws.get("accessKeyId"));

        // A new vendorName replaces the whole credential, so the AWS region is gone.
        service.modifyCredentialsData("aws1", struct("vendorName", "AZURE", "connectionString", "CONN2"));
        AzureCredential azure = (AzureCredential) start().getCredential("aws1");
        assertEquals("CONN2", azure.getConnectionString());
        assertFalse(service.getCredentialData("aws1").containsKey("region"));

        assertMessage("Alias cannot be modified once created. Please create credentials with a new alias",
                () -> service.modifyCredentialsData("azure1", struct("alias", "other", "connectionString", "CONN3")));
        // The refused alias change leaves the file as it was.
        assertEquals("CONN1", start().getCredentialData("azure1").get("connectionString"));
        assertMessage("The alias of the credentials to modify is empty.", () -> service.modifyCredentialsData("", struct()));
    }

    @Test
    void deleteRemovesFromFileAndRefusesUnknownOrEmptyAlias() throws Exception {
        service.deleteCredentialsData("azure1");
        assertNull(start().getCredential("azure1"));
        VendorCredentialService.CredentialDoesNotExistException e = assertThrows(
                VendorCredentialService.CredentialDoesNotExistException.class, () -> service.deleteCredentialsData("azure1"));
        // The exception carries the alias it was asked for.
        assertEquals("azure1", e.credentialAlias);
        assertThrows(VendorCredentialService.CredentialDoesNotExistException.class, () -> service.getCredentialData("none"));
        assertMessage("An alias is needed to delete cloud credentials.", () -> service.deleteCredentialsData(""));
        assertMessage("An alias is needed to get cloud credentials.", () -> service.getCredentialData(""));
    }

    @Test
    void resolvesInlineApplicationAndStoredCredentials() {
        Struct inline = struct("vendorName", "AZURE", "connectionString", "INLINE");
        VendorCredential credential = service.getVendorCredential(inline);
        // A struct given inline without an alias gets a generated one.
        assertTrue(credential.getAlias().startsWith("alias"));
        assertEquals("INLINE", ((AzureCredential) credential).getConnectionString());

        ApplicationScope scope = new ApplicationScope();
        scope.getApplicationSettingsMap().put("CLOUDCREDENTIALS",
                List.of(struct("alias", "azure1", "vendorName", "AZURE", "connectionString", "FROMAPP")));
        FusionContext.setApplicationScope(scope);
        try {
            // The alias is trimmed, and an entry in the application's CLOUDCREDENTIALS list wins
            // over the stored one; aliases missing there fall back to the file.
            assertEquals("FROMAPP", ((AzureCredential) service.getVendorCredential(" azure1 ")).getConnectionString());
            assertEquals("SECRET1", ((AWSCredential) service.getVendorCredential("aws1")).getSecretAccessKey());
        } finally {
            // Cleared so that later tests run with no application scope.
            FusionContext.setApplicationScope(null);
        }
        assertEquals("CONN1", ((AzureCredential) service.getVendorCredential("azure1")).getConnectionString());
        assertMessage("The cloud credential alias is empty.", () -> service.getVendorCredential("  "));
    }

    @Test
    void seedChangeReEncryptsStoredSecrets() throws Exception {
        byte[] before = Files.readAllBytes(file.toPath());
        // setSeedValue notifies the observing service, which must rewrite its file under the new
        // key; nanoTime keeps the seed apart from earlier ones.
        PasswordUtils.getInstance().setSeedValue("a new seed " + System.nanoTime());
        assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(file.toPath())));
        // Values still decrypt both in memory and after a reload.
        assertEquals("SECRET1", service.getCredentialData("aws1").get("secretAccessKey"));
        assertEquals("CONN1", start().getCredentialData("azure1").get("connectionString"));
    }

    @Test
    void transformAndAddRefuseInvalidCredentials() {
        assertMessage("The cloud credential struct is empty.", () -> service.transform(struct()));
        assertMessage("The cloud credentials have no alias.", () -> service.addCredentialsData(struct("vendorName", "AWS")));
        assertMessage("The cloud credentials have no alias.", () -> service.transform(struct("alias", "", "vendorName", "AWS")));
        assertMessage("The cloud credentials have no vendorName.", () -> service.transform(struct("alias", "a")));
        assertMessage("The vendorName of the cloud credentials is empty.", () -> service.transform(struct("alias", "a", "vendorName", "")));
        // Vendor names are matched by case, so aws is refused.
        assertMessage("The vendorName of the cloud credentials is not a known vendor: use AWS or AZURE.",
                () -> service.transform(struct("alias", "a", "vendorName", "aws")));
        // AWS fields are checked in the order region, accessKeyId, secretAccessKey; each case
        // supplies the field missing in the one before.
        assertMessage("The AWS credentials have no region.", () -> service.transform(struct("alias", "a", "vendorName", "AWS")));
        assertMessage("The AWS credentials have no accessKeyId.",
                () -> service.transform(struct("alias", "a", "vendorName", "AWS", "region", "r")));
        assertMessage("The AWS credentials have no secretAccessKey.",
                () -> service.transform(struct("alias", "a", "vendorName", "AWS", "region", "r", "accessKeyId", "k")));
        assertMessage("aws1 alias already exists.", () -> service.addCredentialsData(struct("alias", "aws1", "vendorName", "AWS",
                "region", "r", "accessKeyId", "k", "secretAccessKey", "s")));
    }

    @Test
    void cloudServiceNameIgnoresCase() {
        // fromName ignores case and gives null for an unknown name.
        assertEquals(CloudServiceName.SERVICE_BUS, CloudServiceName.fromName("service_bus"));
        assertNull(CloudServiceName.fromName("ftp"));
        assertTrue(CloudServiceName.S3.isValidVendor(CloudVendorName.AWS));
    }

    /**
     * Requires a ValidationException with exactly this message.
     */
    private static void assertMessage(String message, Executable call) {
        assertEquals(message, assertThrows(ValidationException.class, call).getMessage());
    }
}
