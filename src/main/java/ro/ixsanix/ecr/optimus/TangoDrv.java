/*
 * Declares an EcrHandler subtype that adds no members and relies wholly on inherited behaviour.
 */
package ro.ixsanix.ecr.optimus;

import unnamed.EcrHandler;

public class TangoDrv extends EcrHandler
{
}
