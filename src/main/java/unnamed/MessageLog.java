/*
 * Collects messages into two caller-supplied vectors.
 */
package unnamed;

import java.util.Vector;

public final class MessageLog {
    public Vector errors;
    public Vector logs;

    /**
     * Appends the same string to both; if they are one Vector, it gets the string twice.
     */
    public final void addMessage(String s){
        errors.add(s);
        logs.add(s);
    }
    public MessageLog(Vector errors, Vector logs){
        this.errors = errors;
        this.logs   = logs;
    }
}
