/*
 * Contract for checking a Request against a ProtocolOutputStream with a boolean verdict.
 */
package unnamed;

public abstract interface ItemValidator {
	public abstract boolean validate(Request request,
			ProtocolOutputStream protocolOutputStream);
}
