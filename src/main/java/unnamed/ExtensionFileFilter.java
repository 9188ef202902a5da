/*
 * Lets a Swing file chooser show every folder plus the files whose extension equals one of the
 * listed entries, compared ignoring case after trimming each entry.
 */
package unnamed;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter: folders and the files whose extension is in the list.
 */
final class ExtensionFileFilter extends FileFilter {
	private Vector extensions;
	private String description;

	ExtensionFileFilter(Vector extensions, String description) {
		this.extensions = extensions;
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		// Without a dot lastIndexOf gives -1, so the whole name is compared: "README" passes for
		// an entry "readme".
		String ext = name.substring(name.lastIndexOf('.') + 1);
		for (Object e : extensions) {
			if (ext.equalsIgnoreCase(((String) e).trim())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
