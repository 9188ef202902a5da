/*
 * Result of sending one printer command: success, no usable reply, or an error reply.
 */
package unnamed;

enum CommandStatus {OK, TIMEOUT, ERROR}
