package unnamed;

import java.io.Serializable;

/**
* Line text command: the text followed by seven empty tab-separated fields.
* 
*/
public final class LineTextCommand extends Command2 implements Serializable {

	private String text;
	
	public LineTextCommand(String text2) {
		super();
		CMD = 42;
		this.text = text2;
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
