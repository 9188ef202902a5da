/*
 * StringTransformer whose only work is returning EcrMainGuiImpl.buildRequestCode of its input. The
 * constructor just keeps zone settings, exactly as PrimaryStringConverter does.
 */
package unnamed;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class SecondaryStringConverter implements StringTransformer {
    private FieldParts zoneSettings;

    public SecondaryStringConverter(FieldParts zoneSettings) {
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
