/*
 * Empties the two text fields given at construction each time it is called. It returns null, so
 * its result carries no information.
 */
package unnamed;

import java.util.concurrent.Callable;

import javax.swing.JTextField;

public final class ClearFieldsCallable implements Callable {

    private JTextField firstField;
    private JTextField secondField;

    public ClearFieldsCallable(JTextField firstField, JTextField secondField) {
        this.firstField = firstField;
        this.secondField = secondField;
    }

    @Override
    public final Object call() {
        this.firstField.setText("");
        this.secondField.setText("");
        return null;
    }

}
