/*
 * Declares an EcrHandler subtype that adds no members of its own.
 */
package ro.ixsanix.ecr.elka;

import unnamed.EcrHandler;

public class Generic extends EcrHandler {
}
