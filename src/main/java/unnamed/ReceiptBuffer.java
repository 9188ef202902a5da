/*
 * Keeps a list of UniqueEntity items loaded from a file through Dialogs and writes the whole list
 * back after each add or remove. takeFirst waits until an item is present.
 */
package unnamed;

import java.util.List;

public final class ReceiptBuffer {
	
	private String path;
	private List<UniqueEntity> items;

	public ReceiptBuffer(String path) {
		if (path == null) throw new NullPointerException();
		this.path = path;
		items = (List<UniqueEntity>) Dialogs.readListFromFile(this.path);
	}
	
	/**
	 * Polls every 50 ms until the list is non-empty, then returns the head without removing it;
	 * the item stays in the buffer until removeItem is called.
	 */
	@SuppressWarnings("unchecked")
	public final UniqueEntity takeFirst() {
		UniqueEntity next = null;
		while ((next = items.size() > 0 ? items.get(0) : null) == null) {
			try {
				Thread.sleep(50);
			} catch (Throwable ignored) {}
		}
		return next;
	}
	
	public final synchronized void addItem(UniqueEntity ue) {
		items.add(ue);
		persist();
	}
	
	public final synchronized void removeItem(UniqueEntity ue) {
		items.remove(ue);
		persist();
	}
	
	public final synchronized void persist() {
		Dialogs.writeListToFile(items, path);
	}
	
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object o : items)
			sb.append(o);
		return sb.toString();
	}
}
