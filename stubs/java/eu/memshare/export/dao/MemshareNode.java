/*
 * A stand-in for a node of the proprietary licence-store client (lib/memshare_export.jar), which
 * is not available. The refusing MemshareClient stand-in never returns one.
 */
package eu.memshare.export.dao;

public final class MemshareNode {
	private final Long id;
	private final String title;

	public MemshareNode(Long id, String title) {
		this.id = id;
		this.title = title;
	}

	public Long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
