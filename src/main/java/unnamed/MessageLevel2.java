/*
 * Message severities passed with text to logDeviceEvent for display.
 */
package unnamed;

public enum MessageLevel2 {
	 ERROR
	,WARNING
	,OK
	,INFO
	,NEWS
}
