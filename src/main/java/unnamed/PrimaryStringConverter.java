/*
 * StringTransformer that stores zone settings at construction and maps each input string through
 * EcrMainGuiImpl.buildRequestCode. SecondaryStringConverter has the same behaviour.
 */
package unnamed;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class PrimaryStringConverter implements StringTransformer {
    private FieldParts zoneSettings;

    public PrimaryStringConverter(FieldParts zoneSettings) {
        this.zoneSettings = zoneSettings;
    }

    /**
     * Delegates entirely to EcrMainGuiImpl.buildRequestCode; zoneSettings is not read here.
     */
    public final String transform(String source) {
        String convertedDescription = source;

        convertedDescription = EcrMainGuiImpl.buildRequestCode(source);

        return convertedDescription;
    }
}
