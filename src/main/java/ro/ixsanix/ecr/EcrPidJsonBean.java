/*
 * Extends PidInfo with a serializable MODE value, read and written through a plain getter and
 * setter.
 */
package ro.ixsanix.ecr;

import java.io.Serializable;

import unnamed.PidInfo;

public class EcrPidJsonBean extends PidInfo implements Serializable {

    private MODE mode;

    public MODE getMode() {
        return mode;
    }

    public void setMode(MODE mode) {
        this.mode = mode;
    }
}
