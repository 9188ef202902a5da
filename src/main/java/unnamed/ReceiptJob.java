/*
 * Holds one receipt's fiscal commands in order under a key and a role, with an error counter and
 * the receipt, Z and within-Z numbers, each starting at -1. Jobs held by ReceiptQueue are written
 * to disk through Java serialization, so their fields and commands go with them, and BonFilter
 * reads the command vector. Equality and hashing use only key and role, so two jobs with the same
 * pair match each other in queue removal whatever commands they hold.
 */
package unnamed;

import java.io.Serializable;
import java.util.Vector;

public final class ReceiptJob implements Serializable {

    private String key;
    private String role;
    private int errorCount = 0;//how many errors have occured
    /**
     * getBonVector returns this vector itself, so a caller's changes go straight into the job.
     */
    private Vector<FiscalCommand2> bonVector = new Vector<FiscalCommand2>();
    private static final long serialVersionUID = -163071046045711664L;
    /**
     * Stays at -1 until setNrBonFiscal stores a number; nrZ and nrBonWithinCurrentZ start the same
     * way.
     */
    private int nrBonFiscal = -1;

    private int nrZ = -1;

    private int nrBonWithinCurrentZ = -1;

    private boolean priority;

    private boolean needsCopy;

    public ReceiptJob(String key, String role) {
        this.key = key;
        this.role = role;
    }

    public final Vector<FiscalCommand2> getBonVector() {
        return bonVector;
    }

    public final void addCommand(FiscalCommand2 cmd) {
        bonVector.add(cmd);
    }

    public final void addCommandVector(Vector<? extends FiscalCommand2> bstrings) {
        bonVector.addAll(bstrings);
    }

    public final String getKey() {
        return key;
    }

    public final void increaseErrCount() {
        errorCount += 1;
    }

    public final void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public final String toString() {
        return "key " + key + " errorCount : " + errorCount;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReceiptJob bon = (ReceiptJob) o;

        // Both key and role must be non-null here and in hashCode, or these calls throw
        // NullPointerException.
        if (!key.equals(bon.key)) return false;
        if (!role.equals(bon.role)) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the hashes as 31 times key's hash plus role's hash, using the same two fields
        // as equals.
        int result = key.hashCode();
        result = 31 * result + role.hashCode();
        return result;
    }

    public final int getErrorCount() {
        return errorCount;
    }

    /**
     * Resets this job's counter and also has each command clear its own errors.
     */
    public final void clearErrors() {
        errorCount = 0;
        for (FiscalCommand2 cmd : bonVector) {
            cmd.clearErrors();
        }
    }

    public final int getNrBonFiscal() {
        return nrBonFiscal;
    }

    public final void setNrBonFiscal(int nrBonFiscal) {
        this.nrBonFiscal = nrBonFiscal;
    }

    public final int getNrZ() {
        return nrZ;
    }

    public final void setNrZ(int nrZ) {
        this.nrZ = nrZ;
    }

    public final String getRole() {
        return role;
    }

    public final int getNrBonWithinCurrentZ() {
        return nrBonWithinCurrentZ;
    }

    public final void setNrBonWithinCurrentZ(int nrBonWithinCurrentZ) {
        this.nrBonWithinCurrentZ = nrBonWithinCurrentZ;
    }

    public final boolean isPriority() {
        return priority;
    }

    public final void setPriority(boolean priority) {
        this.priority = priority;
    }

    public final boolean isNeedsCopy() {
        return needsCopy;
    }

    public final void setNeedsCopy(boolean needsCopy) {
        this.needsCopy = needsCopy;
    }
}
