/*
 * Declares an empty, package-private final class that has only a no-argument constructor.
 */
package unnamed;

final class LibrarySwitchMap {

	LibrarySwitchMap() {
	}
}
