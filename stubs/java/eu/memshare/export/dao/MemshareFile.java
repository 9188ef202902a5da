/*
 * A stand-in for a stored file of the proprietary licence-store client (lib/memshare_export.jar),
 * which is not available. The refusing MemshareClient stand-in never returns one.
 */
package eu.memshare.export.dao;

public final class MemshareFile {
	private final String name;

	public MemshareFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
