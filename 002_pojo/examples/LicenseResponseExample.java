/*
 * Loads an activation answer from the JSON file given as the first argument with a default Jackson
 * mapper, prints each data field, the config and every signature when present, and then serializes
 * the whole object again.
 */
import coldfusion.license.pojo.LicenseActivateResponsePojo;
import coldfusion.license.pojo.SignatureModel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

/**
 * Reads a licence activation answer from the JSON file named on the command line, prints its
 * values and the JSON written back.
 */
public class LicenseResponseExample {
	public static void main(String[] args) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Needs at least one argument; with none, args[0] throws before anything is read.
		LicenseActivateResponsePojo response = mapper.readValue(new File(args[0]), LicenseActivateResponsePojo.class);
		LicenseActivateResponsePojo.LicenseActivateResponsePojoData data = response.getLicenseActivateResponsePojoData();
		System.out.println("identifier:   " + data.getIdentifier());
		System.out.println("requestId:    " + data.getRequestId());
		System.out.println("scenarioKey:  " + data.getScenarioKey());
		System.out.println("scenarioType: " + data.getScenarioType());
		System.out.println("time:         " + data.getTime());
		// An answer may have no config or no signatures, and the field then stays null, so both
		// are checked before use.
		if (data.getConfig() != null) {
			System.out.println("config:       enabled=" + data.getConfig().getEnabled() + ", limit=" + data.getConfig().getLimit());
		}
		if (response.getSignatures() != null) {
			for (SignatureModel signature : response.getSignatures()) {
				System.out.println("signature:    " + signature.getName() + " = " + signature.getValue());
			}
		}
		System.out.println(mapper.writeValueAsString(response));
	}
}
