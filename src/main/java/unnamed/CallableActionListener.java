/*
 * Adapts a Callable to an ActionListener, so each action event runs the wrapped callable once.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

/**
 * Callable-based to define an action.
 */
public final class CallableActionListener implements ActionListener {

    private Callable callable;

    public CallableActionListener(Callable callable) {
        this.callable = callable;
    }


    @Override
    public final void actionPerformed(ActionEvent e) {
        // Any exception from call is caught and dropped, so the event ends with no message or
        // rethrow.
        try {
            this.callable.call();
        } catch (Exception ex) {
        }
    }

}
