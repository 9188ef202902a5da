/*
 * Carat Prima handler with no overrides; it relies entirely on EcrHandler.
 */
package ro.ixsanix.ecr.carat;

import unnamed.EcrHandler;

public class Prima extends EcrHandler {
}
