/*
 * Single-method mapping from one string to another.
 */
package unnamed;

public interface StringTransformer {
	public abstract String transform(String oldNa);
}
