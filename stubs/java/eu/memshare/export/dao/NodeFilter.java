/*
 * A stand-in for the node filter of the proprietary licence-store client
 * (lib/memshare_export.jar), which is not available: the tags whose nodes a listing leaves out.
 */
package eu.memshare.export.dao;

import java.util.List;
import java.util.Map;

public final class NodeFilter {
	private Map<String, List<String>> excludeTags;

	public void setExcludeTags(Map<String, List<String>> excludeTags) {
		this.excludeTags = excludeTags;
	}
}
