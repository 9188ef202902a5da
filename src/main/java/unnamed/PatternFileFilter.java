/*
 * Accepts names that the whole regex matches and adds each accepted name to the caller's vector.
 * One directory listing therefore both filters and collects.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternFileFilter
        implements FilenameFilter {

    private Pattern pattern;
    private Vector matches;

    public PatternFileFilter(Pattern pattern, Vector found) {
        this.pattern = pattern;
        this.matches = found;
    }


    @Override
    public final boolean accept(File dir, String name) {
        // The matches call requires the entire name to fit the pattern, not just a substring.
        Matcher _m = pattern.matcher(name);
        if (_m.matches()) {
            matches.add(name);
            return true;
        }
        return false;
    }


}
