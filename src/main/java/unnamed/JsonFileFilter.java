/*
 * Accepts names ending in json in any case; no dot is required, so xjson passes too.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

final class JsonFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String name) {
        if(name.toLowerCase().endsWith("json")) return true;
        return false;
    }
}
