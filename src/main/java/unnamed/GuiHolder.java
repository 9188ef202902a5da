/*
 * Wraps a single EcrMainGuiImpl reference in a public, mutable field.
 */
package unnamed;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class GuiHolder {
    public EcrMainGuiImpl gui;

    public GuiHolder(EcrMainGuiImpl gui){ this.gui = gui; }
}
