/*
 * Cashprn handler whose single override reads its own settings after the inherited ones.
 */
package ro.ixsanix.ecr.cashprn;

import java.util.Properties;

import unnamed.EcrHandler;

public class Generic extends EcrHandler {

  @Override
  public final void loadProperties(Properties p) {
    super.loadProperties(p);

    // ecrPort and decimalPointPosition must parse as int; other text makes loadProperties throw
    // NumberFormatException.
    int port = Integer.parseInt(p.getProperty("ecrPort", "1"));

    // A space is appended, so the default value yields "cashprn" followed by two spaces.
    String args = p.getProperty("cashPrnCommand", "cashprn ") + " ";

    int decimals = Integer.parseInt(p.getProperty("decimalPointPosition", "3"));
  }
}
