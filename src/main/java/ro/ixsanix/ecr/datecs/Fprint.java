package ro.ixsanix.ecr.datecs;

import java.util.Properties;

import unnamed.AppLogger;
import unnamed.ArgParser;
import unnamed.EcrHandler;

public class Fprint extends EcrHandler {

  @Override
  public final void loadProperties(Properties p) {
    super.loadProperties(p);
    boolean discountGlobal = Boolean.parseBoolean(p.getProperty("discountGlobal", "false"));
    boolean discountLaProdus = Boolean.parseBoolean(p.getProperty("discountLaProdus", "false"));
  }

  @Override
  public final void moveCash(double amount) {

    // Both branches build the same layout and differ only in the field after the first semicolon:
    // 0 for a positive amount and 1 for a negative one, each followed by the absolute amount. So
    // 25 gives "I,1,______,_,__;0;", then the formatted 25, then ";;;;" and a newline. Zero
    // returns without queuing.
    String buf = "";
    String custom = "1";
    if (amount > 0) {
      custom = "0";
      buf =
          "I,1,______,_,__;" + custom + ";"
              + ArgParser.formatAmount(Math.abs(amount))
              + ";;;;\n";
    } else if (amount < 0) {
      custom = "1";
      buf =
          "I,1,______,_,__;" + custom + ";"
              + ArgParser.formatAmount(Math.abs(amount))
              + ";;;;\n";
    } else {
      return;
    }

    ecrThread.enqueue(buf);

    AppLogger.debug(this, "Content bon fiscal : " + buf);
  }
}
