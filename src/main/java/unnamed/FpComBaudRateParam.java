/*
 * Parameter command writing FpComBaudRate; a null argument keeps the empty default value.
 */
package unnamed;

/**
 * FpComBaudRate parameter command
 * 
 */
public final class FpComBaudRateParam extends ParamCommand {
	public FpComBaudRateParam(String param) {
		super();
		if(param!=null) {
			valueToSet = param;
		}
	}

	public String getParamName() {
		return "FpComBaudRate";
	}
}
