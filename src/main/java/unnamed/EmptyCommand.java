/*
 * Command with code 50 that sends an empty data payload.
 */
package unnamed;

/**
* Command without data
* 
*/
public final class EmptyCommand extends Command2 {

	public EmptyCommand() {
		super();
		CMD = 50;
	}

	@Override
	public byte[] buildData() {
		return new byte[0];
	}
}
