/*
 * Command with code 54 whose data is the text followed by seven tab characters, encoded in the
 * platform default charset.
 */
package unnamed;

import java.io.Serializable;

/**
* Text command: the text followed by seven empty tab-separated fields.
* 
*/
public final class TextCommand extends Command2 implements Serializable {

	private static final long serialVersionUID = 2872825453895697865L;
	
	private String text;
	
	public TextCommand(String text) {
		super();
		CMD = 54;
		this.text = text;
	}

	
	@Override
	public byte[] buildData() {
		// A null text turns into the word null here, because string concatenation converts null
		// that way.
		String data = text;
		data+="\t";
		data+="\t";
		data+="\t";
		data+="\t";
		data+="\t";
		data+="\t";
		data+="\t";
		
		return data.getBytes();
	}

}
