package unnamed;

/**
* Read date and time command, without data
* 
*/
public final class StatusCommand2 extends Command2 {

	public StatusCommand2() {
		super();
		CMD = 62;
	}

	@Override
	public byte[] buildData() {
		return new byte[0];
	}

	
}
