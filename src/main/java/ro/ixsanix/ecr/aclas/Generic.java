/*
 * Turns X report, Z report and cash-move calls into a Receipt holding one command each, and hands
 * it to an AclasWorker bound to a serial port name. loadProperties reads that name and removes
 * "/dev/" from it, so the default "/dev/ttyS0" becomes "ttyS0". initDriver then calls createDriver
 * to build the worker, and startPrinting starts it if startNow was false.
 */
package ro.ixsanix.ecr.aclas;

import java.util.Properties;

import unnamed.AppLogger;
import unnamed.CancelCommand;
import unnamed.EcrHandler;
import unnamed.EndReceiptCommand;
import unnamed.LoginCommand;
import unnamed.Receipt;
import unnamed.StartReceiptCommand;
import unnamed.AclasWorker;

public class Generic extends EcrHandler {

  /**
   * Assigned only in createDriver, which puts a new AclasWorker here on every call.
   */
  private AclasWorker driver;
  private String port;
  /**
   * Upper-cased when loaded, so "cash" becomes "CASH"; it stays empty when the defaultPayment
   * property is absent.
   */
  private String defaultPayment = "";

  @Override
  public final void loadProperties(Properties p) {
    super.loadProperties(p);
    boolean discountGlobal = Boolean.parseBoolean(p.getProperty("discountGlobal", "false"));
    boolean discountLaProdus = Boolean.parseBoolean(p.getProperty("discountLaProdus", "false"));
    boolean errorNotifications = Boolean.parseBoolean(p.getProperty("errorNotifications", "true"));
    defaultPayment = p.getProperty("defaultPayment", "").toUpperCase();
    AppLogger.log(this, "table = " + paymentTypes + " defaultPayment : " + defaultPayment);
    port = p.getProperty("ecrPort", "/dev/ttyS0");
    // replace drops every "/dev/" in the value, not only a leading one.
    port = port.replace("/dev/", "");
  }

  @Override
  public final void printXReport() {
    final Receipt r = new Receipt();
    r.addProduct(new StartReceiptCommand());
    // driver is null until createDriver has built it, so initDriver must run before any submit.
    driver.submit(r);
  }

  @Override
  public final void printZReport() {
    final Receipt r = new Receipt();
    r.addProduct(new EndReceiptCommand());
    driver.submit(r);
  }

  @Override
  public final void moveCash(double amount) {

    final Receipt r = new Receipt();

    // A positive amount becomes a CancelCommand and a negative one becomes a LoginCommand with the
    // sign dropped, so -12.5 gives LoginCommand(12.5). Zero returns before anything is submitted.
    if (amount > 0) {
      r.addProduct(new CancelCommand(amount));
    } else if (amount < 0) {
      r.addProduct(new LoginCommand(-amount));
    } else {
      return;
    }
    driver.submit(r);
  }

  @Override
  public final void initDriver(boolean startNow) {
    super.initDriver(startNow);
    createDriver(startNow);
  }

  @Override
  public final void createDriver(boolean startNow) {
    driver = new AclasWorker(port);
    driver.setName("AclasImpl");
    if (startNow) {
      driver.start();
    }
  }

  @Override
  public final boolean startPrinting() {
    // Starts the worker that createDriver built with startNow false.
    driver.start();
    return true;
  }
}
