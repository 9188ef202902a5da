/*
 * Item whose identity is its name, compared without regard to case.
 */
package unnamed;

public final class NamedItem{
    public String name;
    public boolean active;
    public String description;

    /**
     * The description appears in parentheses only when non-blank: name A with description " "
     * gives "A".
     */
    public final String toString(){
        return (name + (description != null && description.trim().length() > 0 ? (" (" + description + ")") : ""));
    }

    public final boolean equals(Object o){
        NamedItem n = o instanceof NamedItem ? (NamedItem)o : null;
        if(n == null) return false;
        return this.name.equalsIgnoreCase(n.name);
    }

    /**
     * Lower-cases with Locale.ROOT so names that are equal ignoring case hash alike.
     */
    public final int hashCode(){
        return name.toLowerCase(java.util.Locale.ROOT).hashCode();
    }
}
