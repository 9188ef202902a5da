/*
 * Carat handler that overrides only cash movement, building a two-line text command and queuing it
 * on the inherited ecrThread.
 */
package ro.ixsanix.ecr.carat;

import unnamed.ArgParser;
import unnamed.CommonUtils;
import unnamed.EcrHandler;

public class Generic extends EcrHandler {
  private String lineEnd = "\r\n";

  @Override
  public final void moveCash(double amount) {

    // Amounts that CommonUtils judges near zero send nothing.
    if (CommonUtils.isNearZero(amount)) {
      return;
    }

    // Each command begins with a "7000" line, and every line ends in CR LF.
    String result = "7000" + lineEnd;

    // A positive amount uses IntroducereServiciu and a negative one uses ScoatereServiciu with the
    // sign dropped, so -5 sends the formatted 5.
    if (amount > 0) {
      result +=
          "IntroducereServiciu#0#"
              + ArgParser.formatAmount(amount)
              + lineEnd;
    } else {
      result +=
          "ScoatereServiciu#0#"
              + ArgParser.formatAmount(-amount)
              + lineEnd;
    }
    ecrThread.enqueue(result);
  }
}
