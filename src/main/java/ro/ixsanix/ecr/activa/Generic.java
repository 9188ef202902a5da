/*
 * Activa handler with no overrides; all of its behaviour is inherited from EcrHandler.
 */
package ro.ixsanix.ecr.activa;

import unnamed.EcrHandler;

public class Generic extends EcrHandler {
}
