/*
 * Holds the answer's config in two wrapper fields, so a field missing from the JSON stays null
 * instead of false or 0; Jackson builds it through the no-argument constructor and setters and
 * writes enabled before limit.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The answer's "config": whether usage reporting is enabled, and its limit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class UsageConfigModel {

	Boolean enabled;
	Integer limit;

	public UsageConfigModel() {
	}

	public UsageConfigModel(Boolean enabled, Integer limit) {
		this.enabled = enabled;
		this.limit = limit;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}
}
