/*
 * Mutable text holder; the no-arg constructor leaves text null.
 */
package unnamed;

public final class Label {

	public Label(String text) { this.text = text; }
	public Label(){}
	public String text;

	public String getText() {
		return text;
	}
}
