/*
 * Declares an empty, package-private final class with no fields or methods.
 */
package unnamed;

final class EnumSwitchMaps2 {

}
