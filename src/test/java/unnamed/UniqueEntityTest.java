/*
 * Round-trips a Sale through Java serialization in memory, then checks that the copy equals the
 * original and is found by a HashSet lookup.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Queued entries are kept in files as serialized objects: a copy read back is the same entry.
 */
class UniqueEntityTest {

	@Test
	void copyReadBackIsFoundInAHashSet() throws Exception {
		Sale sale = new Sale("Paine alba");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(sale);
		}
		Object copy;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			copy = in.readObject();
		}
		assertEquals(sale, copy);
		// The set lookup also goes through hashCode, so the copy must hash like the original.
		assertTrue(new HashSet<Object>(List.of(sale)).contains(copy));
	}
}
