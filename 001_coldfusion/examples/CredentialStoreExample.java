import coldfusion.cloud.VendorCredential;
import coldfusion.cloud.VendorCredentialService;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.runtime.Struct;

import java.io.File;
import java.nio.file.Files;

/**
 * Creates and starts the cloud credential store the way the server does, on a credential file in
 * a new temporary folder; adds, lists and resolves a credential. The encryption seed is kept under
 * CFUSION_HOME/lib.
 */
public class CredentialStoreExample {
	public static void main(String[] args) throws Exception {
		File file = new File(Files.createTempDirectory("credentials").toFile(), "cloudcredentials.dat");
		VendorCredentialService service = new VendorCredentialService(file);
		service.load();
		service.start();

		Struct aws = new Struct();
		aws.put("alias", "myaws");
		aws.put("vendorName", "AWS");
		aws.put("region", "us-east-1");
		aws.put("accessKeyId", "AKEXAMPLE");
		aws.put("secretAccessKey", "example-secret");
		service.addCredentialsData(aws);

		System.out.println("stored in " + file);
		System.out.println("all:       " + service.getAllCredentialsData());
		System.out.println("for admin: " + service.getCredentialDataForCFAdmin("myaws"));
		VendorCredential credential = service.getVendorCredential("myaws");
		AWSCredential awsCredential = (AWSCredential) credential;
		System.out.println("resolved:  " + credential.getAlias() + " " + credential.getVendorName() + " " + awsCredential.getRegion()
				+ " " + awsCredential.getAccessKeyId());
	}
}
