package unnamed;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Replies of the older Datecs protocol as FiscalResponse builds them.
 */
class FiscalResponseTest {

	@Test
	void packedReplyWithoutDataIsStillAResponse() {
		FiscalResponse response = FiscalResponse.buildPacked(null);
		assertTrue(response.isPacked());
		assertNull(response.getStatus());
	}
}
