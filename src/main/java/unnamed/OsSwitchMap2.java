package unnamed;

/**
 * Maps OsType ordinals to case numbers 1 to 3. A missing constant leaves its slot 0.
 */
final class OsSwitchMap2 {
    static final int[] osTypeOrdinals = new int[OsType.values().length];

    static {
        try {
            osTypeOrdinals[OsType.LINUX.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            osTypeOrdinals[OsType.MAC.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            osTypeOrdinals[OsType.WINDOWS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
    }

}
