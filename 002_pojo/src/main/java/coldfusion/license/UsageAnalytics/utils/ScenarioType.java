package coldfusion.license.UsageAnalytics.utils;

/**
 * The scenarios that a licence activation answer can name.
 */
public enum ScenarioType {
	ACTIVATION
}
