package unnamed;

import java.io.Serializable;

/**
* Line text command: the text followed by seven empty tab-separated fields.
* 
*/
public final class LineTextCommand extends Command2 implements Serializable {

	private String text;
	
	public LineTextCommand(String text) {
		super();
		CMD = 42;
		this.text = text;
	}

	@Override
	public byte[] buildData() {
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
