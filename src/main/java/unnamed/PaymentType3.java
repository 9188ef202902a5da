/*
 * Serializable value object for a payment type. It holds an id and a label, an ECR mapping string,
 * default, comment-prompt, password-prompt and documentDePlata flags, and the numbers idTipCont
 * and idPromo. The constructor sets every field, and setters can change all of them except the id.
 * Equality and hashing use only the id and the label, so two objects that differ only in flags or
 * mapping compare equal.
 */
package unnamed;

import java.io.Serializable;

public final class PaymentType3 implements Serializable {
    /**
     * An explicit serialVersionUID makes deserialization check this number instead of one computed
     * from the class structure.
     */
    public static final long serialVersionUID = 518657327034959626L;

    private int id;
    private String label;
    private String ecrMapping;
    private boolean isDefault;
    private boolean requestComment;
    private boolean requestPassword;
    private boolean documentDePlata;
    private int idTipCont;
    private int idPromo;


    /**
     * The parameter order differs from the field order: idTipCont and idPromo come before the
     * request and documentDePlata flags.
     */
    public PaymentType3(int id, String label, String ecrMapping, boolean isDefault, int idTipCont, int idPromo, boolean requestComment, boolean requestPassword, boolean documentDePlata) {
        this.id = id;
        this.label = label;
        this.ecrMapping = ecrMapping;
        this.isDefault = isDefault;
        this.idTipCont = idTipCont;
        this.idPromo = idPromo;
        this.requestComment = requestComment;
        this.requestPassword = requestPassword;
        this.documentDePlata = documentDePlata;
    }

    public final boolean isDocumentDePlata() {
        return documentDePlata;
    }

    public final void setDocumentDePlata(boolean documentDePlata) {
        this.documentDePlata = documentDePlata;
    }

    public final boolean isRequestPassword() {
        return requestPassword;
    }

    public final void setRequestPassword(boolean requestPassword) {
        this.requestPassword = requestPassword;
    }

    public final void setRequestComment(boolean requestComment) {
        this.requestComment = requestComment;
    }

    public final boolean isRequestComment() {
        return requestComment;
    }

    public final int getIdTipCont() {
        return idTipCont;
    }

    public final void setIdTipCont(int idTipCont) {
        this.idTipCont = idTipCont;
    }

    public final int getIdPromo() {
        return idPromo;
    }

    public final void setIdPromo(int idPromo) {
        this.idPromo = idPromo;
    }

    public final String getEcrMapping() {
        return ecrMapping;
    }

    public final int getId() {
        return id;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Returns the label alone, so any widget that renders these objects with toString shows the
     * label; a null label gives null.
     */
    public final String toString() {
        return label;
    }

    public final void setEcrMapping(String ecrMapping) {
        this.ecrMapping = ecrMapping;
    }


    /**
     * A new label changes equals and hashCode, so an object should not be relabelled while it sits
     * in a hash-based collection.
     */
    public final void setLabel(String label) {
        this.label = label;
    }


    public final boolean isDefault() {
        return isDefault;
    }

    public final void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaymentType3 that = (PaymentType3) o;

        if (id != that.id) return false;
        // The label comparison allows null: two null labels count as equal.
        return label != null ? label.equals(that.label) : that.label == null;

    }

    @Override
    public final int hashCode() {
        int p = 31;

        // Example: id 2 with a null label gives 2 * 31 + 0 = 62.
        int result = id;
        result = result * p + (label != null ? label.hashCode() : 0);
        return result;
    }
}
