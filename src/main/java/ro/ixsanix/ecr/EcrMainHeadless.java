/*
 * Starts the daemon without a GUI, using headless callbacks and the base daemon class itself.
 */
package ro.ixsanix.ecr;

import unnamed.HeadlessEcrCallbacks;

public class EcrMainHeadless {

    /**
     * Main app entry point
     */
    public static final void main(String[] args) {
        EcrMainDaemon.run(args, new HeadlessEcrCallbacks(), EcrMainDaemon.class.getCanonicalName());
    }
}
