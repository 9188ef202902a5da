/*
 * Parameter command setting MainInterfaceType at index 0; a null argument keeps the empty default
 * value.
 */
package unnamed;

/**
 * MainInterfaceType parameter command
 * 
 */
public final class MainInterfaceTypeParam extends ParamCommand {
	public MainInterfaceTypeParam(String param) {
		super();
		if(param!=null) {
			valueToSet = param;
		}
	}

	public String getParamName() {
		return "MainInterfaceType";
	}
}
