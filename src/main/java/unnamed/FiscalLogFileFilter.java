/*
 * Accepts file names that, ignoring case, start with fiscalwire and end with .log. For example,
 * FiscalWire_01.LOG passes; the directory is not consulted.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class FiscalLogFileFilter
        implements FilenameFilter {

    public FiscalLogFileFilter() {
    }

    @Override
    public final boolean accept(File dir, String name) {

        String _lowCase = name.toLowerCase();
        if (_lowCase.startsWith("fiscalwire") && _lowCase.endsWith(".log")) {
            return true;
        }

        return false;
    }

}
