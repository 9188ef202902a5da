/*
 * Mutable holder pairing a text value with a nullable Long timestamp.
 */
package unnamed;

public final class AttributeValue {
    public String text;
    public Long timestamp;
}
