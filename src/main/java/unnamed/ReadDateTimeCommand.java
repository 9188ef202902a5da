package unnamed;

/**
* Read date and time command, without data
* 
*/
public final class ReadDateTimeCommand extends Command2 {

	public ReadDateTimeCommand() {
		super();
		CMD = 62;
	}

	@Override
	public byte[] buildData() {
		return new byte[0];
	}

	
}
