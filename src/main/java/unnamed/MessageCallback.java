package unnamed;

/**
 * Told of a detected device: its serial number and its tax code.
 */
public abstract interface MessageCallback
{
  public abstract void handle(String serialNumber, String cui);
}
