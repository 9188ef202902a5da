/*
 * Lets a Swing file chooser show only folders, listed under the label "Directoare".
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Folder chooser filter: folders only.
 */
final class DirectoryFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory();
	}

	@Override
	public String getDescription() {
		return "Directoare";
	}
}
