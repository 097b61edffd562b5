/*
 * Checks that LicenseActivateResponsePojo survives a round trip through a default Jackson mapper.
 * A full answer with its keys out of order must read correctly and be written back with keys
 * sorted at every level. Unknown fields at the top, data and config levels must be skipped.
 */
package coldfusion.license.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import coldfusion.license.UsageAnalytics.utils.ScenarioType;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class LicenseActivateResponsePojoTest {

	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	void readsAnAnswerAndWritesItBackInAlphabeticalOrder() throws Exception {
		// Keys are given out of alphabetical order at each level, so the expected output below
		// shows that writing sorts them rather than keeping input order.
		String json = "{\"signatures\":[{\"name\":\"a\",\"value\":\"x\"},{\"name\":\"b\",\"value\":\"y\"}],"
				+ "\"data\":{\"time\":5,\"scenarioType\":\"ACTIVATION\",\"requestId\":\"r\",\"identifier\":\"i\","
				+ "\"scenarioKey\":\"k\",\"config\":{\"limit\":3,\"enabled\":true}}}";
		LicenseActivateResponsePojo response = mapper.readValue(json, LicenseActivateResponsePojo.class);
		LicenseActivateResponsePojo.LicenseActivateResponsePojoData data = response.getLicenseActivateResponsePojoData();
		assertEquals("i", data.getIdentifier());
		assertEquals(ScenarioType.ACTIVATION, data.getScenarioType());
		assertEquals(5L, data.getTime());
		assertEquals(3, data.getConfig().getLimit());
		assertEquals("y", response.getSignatures().get(1).getValue());
		// Within each object the keys are sorted, but the signatures list keeps its input order.
		assertEquals("{\"data\":{\"config\":{\"enabled\":true,\"limit\":3},\"identifier\":\"i\",\"requestId\":\"r\","
				+ "\"scenarioKey\":\"k\",\"scenarioType\":\"ACTIVATION\",\"time\":5},"
				+ "\"signatures\":[{\"name\":\"a\",\"value\":\"x\"},{\"name\":\"b\",\"value\":\"y\"}]}",
				mapper.writeValueAsString(response));
	}

	@Test
	void skipsUnknownFieldsAtBothLevels() throws Exception {
		String json = "{\"extra\":1,\"data\":{\"identifier\":\"i\",\"other\":{\"x\":2},\"config\":{\"enabled\":false,\"more\":0}}}";
		LicenseActivateResponsePojo response = mapper.readValue(json, LicenseActivateResponsePojo.class);
		assertEquals("i", response.getLicenseActivateResponsePojoData().getIdentifier());
		assertEquals(false, response.getLicenseActivateResponsePojoData().getConfig().getEnabled());
		// A missing signatures key leaves the list null, not empty.
		assertNull(response.getSignatures());
	}
}
