package unnamed;

/**
 * Maps OperatingSystem ordinals to case numbers 1 to 3. A missing constant leaves its slot 0.
 */
final class OsSwitchMap2 {
    static final int[] osTypeOrdinals = new int[OperatingSystem.values().length];

    static {
        try {
            osTypeOrdinals[OperatingSystem.LINUX.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            osTypeOrdinals[OperatingSystem.MAC.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            osTypeOrdinals[OperatingSystem.WINDOWS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
    }

}
