package unnamed;

/**
* Header command - sends 1\t when the header is ignored, no data otherwise.
* 
*/
public final class HeaderCommand extends Command2 {

    private boolean ignoreHeader = false;
    
	public HeaderCommand(boolean ignoreHeader) {
		super();
		CMD = 38;
		this.ignoreHeader = ignoreHeader;
	}

	@Override
	public byte[] buildData() {
		String data = "";
		if(ignoreHeader) {
			data+="1\t";
			return data.getBytes();
		} else return new byte[0];
	}
}
