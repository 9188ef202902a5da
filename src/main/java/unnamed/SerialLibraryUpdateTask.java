/*
 * Runs on the Swing event thread after the model combo changes. If the selected model differs from
 * the GUI's current ECR type, it selects a serial library and shows that model's setup
 * instructions when any exist.
 */
package unnamed;

import java.util.Map;

import ro.ixsanix.ecr.EcrMainGuiImpl;

final class SerialLibraryUpdateTask implements Runnable {

    private EcrModelChangeListener listener;

    SerialLibraryUpdateTask(EcrModelChangeListener listener) {
        this.listener = listener;
    }


    @Override
    public final void run() {
        EcrType _ecrModel = (EcrType) EcrMainGuiImpl.getEcrModelCombo(this.listener.gui).getSelectedItem();
        EcrType _currentModel = EcrMainGuiImpl.getEcrType(this.listener.gui);

        if (_ecrModel != _currentModel) {

            // On Windows the model's preferred Windows library is chosen. Every other OS name gets
            // PureJava.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                EcrMainGuiImpl.getSerialLibCombo(this.listener.gui).setSelectedItem(
                        _ecrModel.getPreferedSerialLibraryTypeWindows());
            } else {
                EcrMainGuiImpl.getSerialLibCombo(this.listener.gui).setSelectedItem(
                        SerialLibType.PureJava);
            }

            Map _loc;
            String _instructs;
            // No dialog appears when the instruction map is null or has no entry for this model.
            if ( ( _loc = EcrType.instructionsPerEcrType ) != null && ( _instructs = (String)_loc.get(_ecrModel) ) != null ) {
                Dialogs.showInfoMessage(AppWindow.window, _instructs, MessageKind.HELP);
            }

        }
    }

}
