/*
 * Gives each instance a random UUID at construction and bases equals and hashCode only on it, so a
 * deserialized copy equals its source. Objects of different classes never compare equal, and
 * idOrder, which starts at -1, plays no part.
 */
package unnamed;

import java.io.Serializable;
import java.util.UUID;

public class UniqueEntity implements Serializable {
	public static final long serialVersionUID = -1111111111111111111L;
	private final UUID ID = UUID.randomUUID();
	public int idOrder = -1;

	public int getIdOrder() {
		return this.idOrder;
	}

	@Override
	public final boolean equals(Object anObj) {
		if (anObj == this) {
			return true;
		}

		if (anObj == null || anObj.getClass() != this.getClass()) {
			return false;
		}
		
		UniqueEntity anotherEntity = (UniqueEntity)anObj;
		return this.ID.equals(anotherEntity.ID);
	}

	@Override
	public final int hashCode() {
		return this.ID.hashCode();
	}
}
