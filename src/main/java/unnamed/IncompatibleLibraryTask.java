/*
 * Warns the user, through the owner's callback handler, that the printer model does not fit the
 * configured serial library. It then sleeps five minutes on the executor thread and exits the
 * program; an interrupt only shortens the wait.
 */
package unnamed;

import java.util.concurrent.Callable;

final class IncompatibleLibraryTask implements Callable<Object> {

	private String model;
	private AbstractEcrConnection owner;

	IncompatibleLibraryTask(AbstractEcrConnection owner, String model) {
		this.owner = owner;
		this.model = model;
	}

	@Override
	public final Object call() {
		owner.userInterface.showWarning("Echipamentul " + model + " este incompatibil dpdv legal cu libraria seriala configurata (\"" + owner.config.getLibrary().name() + "\").\nRefaceti setarile si daca e cazul instalati DuDe ! Programul se va inchide automat in 5 minute !");
		try {
			Thread.sleep(5 * 60 * 1000);
		} catch (InterruptedException e) {
			// ignored
		}
		CommonUtils.exit();
		return null;
	}
}
