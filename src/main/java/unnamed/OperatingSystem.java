/*
 * Operating systems CommonUtils.detectOperatingSystem can report, by os.name prefix.
 */
package unnamed;

public enum OperatingSystem {

    WINDOWS,
    LINUX,
    MAC;
}
