/*
 * Models a license-activation response for Jackson JSON binding. The outer object holds a "data"
 * payload and a list of signature models. The payload holds an identifier, request id, scenario
 * key and type, a time value and a usage config. Both classes skip unknown JSON properties when
 * reading and write their properties in alphabetic order. The four-argument constructor fills only
 * the payload's first four fields, so time, config and signatures stay null until they are set.
 */
package coldfusion.license.pojo;

import coldfusion.license.UsageAnalytics.utils.ScenarioType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class LicenseActivateResponsePojo {

	/**
	 * The field is bound to the JSON key "data" instead of its own name, so the payload reads and
	 * writes under that key.
	 */
	@JsonProperty("data")
	LicenseActivateResponsePojoData licenseActivateResponsePojoData;
	List<SignatureModel> signatures;

	public LicenseActivateResponsePojo() {
	}

	public List<SignatureModel> getSignatures() {
		return signatures;
	}

	public void setSignatures(List<SignatureModel> signatures) {
		this.signatures = signatures;
	}

	/**
	 * Creates the payload from this instance, which binds it to this response; signatures stays
	 * null.
	 */
	public LicenseActivateResponsePojo(String identifier, String requestId, String scenarioKey, ScenarioType scenarioType) {
		setLicenseActivateResponsePojoData(
				new LicenseActivateResponsePojoData(identifier, requestId, scenarioKey, scenarioType));
	}

	public LicenseActivateResponsePojoData getLicenseActivateResponsePojoData() {
		return licenseActivateResponsePojoData;
	}

	public void setLicenseActivateResponsePojoData(LicenseActivateResponsePojoData licenseActivateResponsePojoData) {
		this.licenseActivateResponsePojoData = licenseActivateResponsePojoData;
	}

	/**
	 * This is a non-static inner class, so every instance keeps a reference to an enclosing
	 * response and must be created from one, as the outer four-argument constructor does.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonPropertyOrder(alphabetic = true)
	public class LicenseActivateResponsePojoData {

		String identifier;
		String requestId;
		String scenarioKey;
		ScenarioType scenarioType;
		Long time;
		UsageConfigModel config;

		public UsageConfigModel getConfig() {
			return config;
		}

		public void setConfig(UsageConfigModel config) {
			this.config = config;
		}

		/**
		 * Replaces any existing config with a new UsageConfigModel built from the two values.
		 */
		public void setConfig(Boolean enabled, Integer limit) {
			this.config = new UsageConfigModel(enabled, limit);
		}

		public String getIdentifier() {
			return identifier;
		}

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		public String getRequestId() {
			return requestId;
		}

		public void setRequestId(String requestId) {
			this.requestId = requestId;
		}

		public String getScenarioKey() {
			return scenarioKey;
		}

		public void setScenarioKey(String scenarioKey) {
			this.scenarioKey = scenarioKey;
		}

		public Long getTime() {
			return time;
		}

		public void setTime(Long time) {
			this.time = time;
		}

		public ScenarioType getScenarioType() {
			return scenarioType;
		}

		public void setScenarioType(ScenarioType scenarioType) {
			this.scenarioType = scenarioType;
		}

		public LicenseActivateResponsePojoData() {

		}

		/**
		 * Assigns through the setters; time and config are left null.
		 */
		public LicenseActivateResponsePojoData(String identifier, String requestId, String scenarioKey, ScenarioType scenarioType) {
			setIdentifier(identifier);
			setRequestId(requestId);
			setScenarioKey(scenarioKey);
			setScenarioType(scenarioType);
		}
	}
}
