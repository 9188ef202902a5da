/*
 * Client-mode handler that keeps a queue of strings in the file client.ser and reads its client
 * port and location settings. peekHead and removeHead both reload the whole queue from disk and
 * are synchronized on this handler, so calls on different threads see one head. removeHead writes
 * the shortened queue back. loadProperties builds the location list from a "|"-separated property
 * and collapses it to a single All entry when one is named or the list is absent. startPrinting
 * passes this handler to a new ClientWorker and starts it.
 */
package ro.ixsanix.ecr.client;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

import unnamed.AppLogger;
import unnamed.ClientLocation;
import unnamed.ClientWorker;
import unnamed.EcrHandler;

public class Generic extends EcrHandler {
  private int port;
  /**
   * Filled by loadProperties: either the named locations in order, or one entry named All.
   */
  private Vector<ClientLocation> locations;
  /**
   * Set when an All entry is met and never reset, so a later loadProperties call on the same
   * object breaks before adding any named location.
   */
  private boolean allLocations = false;

  // queue management

  private Vector loadQueue() {
    // load existing or return empty
    try (FileInputStream fis = new FileInputStream("client.ser");
        ObjectInputStream ois = new ObjectInputStream(fis)) {
      // Whatever was serialised is cast to Vector. A missing file falls through to an empty queue
      // without logging, while read and class errors are logged first.
      return (Vector)ois.readObject();
    } catch (FileNotFoundException ex) {
    } catch (IOException ex) {
      AppLogger.log(this, ex);
    } catch (ClassNotFoundException ex) {
      AppLogger.log(this, ex);
    }
    return new Vector();
  }

  public final synchronized String peekHead() {
    Vector q = loadQueue();
    // The head is index 0; an empty or unreadable queue gives null.
    if (q.size() > 0) {
      return (String)q.get(0);
    }
    return null;
  }


  public final synchronized void removeHead() {
    Vector q = loadQueue();
    if (q.size() > 0) {
      // The file is rewritten only when an element was removed, so an empty queue leaves
      // client.ser as it was.
      q.remove(0);
      // save queue
      try (FileOutputStream fos = new FileOutputStream("client.ser");
          ObjectOutputStream oos = new ObjectOutputStream(fos)) {
        oos.writeObject(q);
        oos.flush();
      } catch (IOException ex) {
        AppLogger.log(this, ex);
      }
    }
  }

  // properties

  @Override
  public final void loadProperties(Properties p) {
    String host = p.getProperty("ecrClientHost");

    // ecrClientPort has no default, so a missing value makes parseInt throw NumberFormatException.
    port = Integer.parseInt(p.getProperty("ecrClientPort"));
    locations = new Vector<ClientLocation>();
    String locationsList = p.getProperty("locationsList");

    if ((locationsList != null) && !locationsList.isEmpty()) {
      // Names are split on "|". For "A|B|all", A and B are added first; the case-insensitive All
      // match then clears them and leaves only the All entry.
      for (String locationName : locationsList.split("\\|")) {
        if (allLocations) {
          break;
        }
        ClientLocation cl = new ClientLocation(locationName);
        if (cl.name.equalsIgnoreCase("All")) {
          allLocations = true;
          locations.removeAllElements();
          locations.add(cl);
          break;
        }
        locations.add(cl);
      }
    } else {
      // With no list given, one default location named All is used.
      ClientLocation cl = new ClientLocation();
      Integer.valueOf(port);
      cl.name = "All";
      locations.add(cl);
    }
    boolean serverErrorNotifications = Boolean.parseBoolean(p.getProperty("serverErrorNotifications", "true"));
  }

  @Override
  public final boolean startPrinting() {
    // Each call creates and starts another ClientWorker.
    ClientWorker cw = new ClientWorker(this);
    cw.start();
    return true;
  }
}
