package ro.ixsanix.ecr;

import unnamed.GuiEcrCallbacks;

public class EcrMainGui {

    /**
     * Main app entry point
     * @param args args[0] : Command file, args[1] : Answer file
     */
    public static final void main(String[] args) {
        // Starts with GUI callbacks, and EcrMainGuiImpl is instantiated reflectively by run.
        EcrMainDaemon.run(args, new GuiEcrCallbacks(), EcrMainGuiImpl.class.getCanonicalName());
    }
}
