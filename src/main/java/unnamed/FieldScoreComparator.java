/*
 * Orders reflected fields by ascending Double score, looked up in the given map under each field's
 * name; CommonUtils.sortFieldsByScore uses it to sort a Field array.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Map;

/**
 * Comparator de campuri, dupa valoarea asociata numelui campului in map.
 */
final class FieldScoreComparator implements Comparator {

    private Map scores;

    FieldScoreComparator(Map fieldNames) {
        this.scores = fieldNames;
    }

    @Override
    public final int compare(Object object1, Object object2) {
        Field f1 = (Field) object1;
        Field f2 = (Field) object2;
        // Every compared field's name needs a map entry, because a missing one returns null and
        // unboxing it throws NullPointerException.
        double score1 = (Double) this.scores.get(f1.getName());
        double score2 = (Double) this.scores.get(f2.getName());
        if (score1 < score2) {
            return -1;
        }
        if (score2 < score1) {
            return 1;
        }
        // Equal scores give 0, so Collections.sort keeps those fields in their input order.
        return 0;
    }
}
