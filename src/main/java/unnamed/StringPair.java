/*
 * Holds a name and a value, both package-private and set by the constructor.
 */
package unnamed;

final class StringPair {
    String name;
    String value;

    StringPair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
