/*
 * Holds the Romanian texts used as dialog titles; callers pass one as the last argument to
 * Dialogs.showErrorMessage or PropertyStore.showAlert, so changing a value changes what the user
 * sees.
 */
package unnamed;

/**
 * Titles of the messages shown to the user.
 */
public final class MessageKind {
	public static final String ATTENTION = "Atentie";
	public static final String ERROR = "Eroare";
	public static final String HELP = "Ajutor";
	public static final String INFO = "Informatie";
	public static final String LICENSE_INFO = "Informatii licenta";
	public static final String NOTICE = "Notificare";
	public static final String QUESTION = "Intrebare";
	public static final String REQUEST_FAILED = "Cererea nu a putut fi trimisa";
	public static final String SUCCESS = "Operatiune reusita";
	public static final String VALIDATION_ERROR = "Valoare incorecta, introduceti un numar";
	public static final String WARNING = "Avertisment";
}
