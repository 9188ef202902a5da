package unnamed;

/**
 * Sets the value of a printer parameter.
 * ===================================
 * CMD FFh
 * DATA name<TAB>index<TAB>value<TAB>
 */
public abstract class ParamCommand extends Command2 {

	public ParamCommand() {
		CMD = 0xFF;
	}
	
	protected int index = 0;
	protected String valueToSet = ""; // write the value here
	
	public abstract String getParamName();
	
	// to be overridden
	public byte[] buildData() {
		String data = getParamName() + "\t" + index + "\t" + valueToSet +"\t";
		return data.getBytes();
	}
}
