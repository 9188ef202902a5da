/*
 * Serializable holder for a PID record: a process id that may be null, a start-time string and a
 * corrupted flag. PidFileUtil sets corrupted when the JSON cannot be parsed, and treats a null or
 * non-positive id, or the flag, as no usable record.
 */
package unnamed;

import java.io.Serializable;

public class PidInfo implements Serializable {
    protected Integer processId;
    protected String startedAt;
    protected boolean corrupted;

    public PidInfo() {
    }

    public Integer getProcessId() {
        return processId;
    }

    public void setProcessId(Integer processId) {
        this.processId = processId;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    @Override
    public String toString() {
        return "{"
                + "Corrupted=" + corrupted
                + ", ProcessId=" + processId
                + ", startedAt='" + startedAt + '\'' + '}';
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    public void setCorrupted(boolean corrupted) {
        this.corrupted = corrupted;
    }
}
