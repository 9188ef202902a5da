/*
 * Integer codes 1 to 3 for UI styles; not instantiable.
 */
package unnamed;

public final class UiStyle {
	private UiStyle(){}
	public static final int OLD_STYLE = 1;
	public static final int NEW_STYLE = 2;
	public static final int STYLE_2018 = 3;

}
