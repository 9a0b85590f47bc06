/*
 * Orders Aggregatable documents by the first value of each SortSpec field in turn; the first field
 * that differs decides, with the sign flipped for descending fields. compare uses every field,
 * while compareGroupingFields looks only at the leading grouping fields.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;

import java.util.Comparator;

public class SortingComparator implements Comparator<Aggregatable> {

    private final SortSpec sortSpec;

    public SortingComparator(SortSpec sortSpec) {
        this.sortSpec = sortSpec;
    }

    @Override
    public int compare(Aggregatable o1, Aggregatable o2) {
        return compare(o1, o2, sortSpec.fields.length);
    }

    public int compareGroupingFields(Aggregatable o1, Aggregatable o2) {
        return compare(o1, o2, sortSpec.groupingFieldsLength);
    }

    /**
     * Checks at most length fields, capped at the number of fields. A null value sorts before a
     * non-null one before the direction is applied, so nulls come first in ascending fields and
     * last in descending ones. Comparable values go to compareTo, so values of different classes
     * in one field rely on compareTo accepting them. Other values are compared by their string
     * form.
     */
    private int compare(Aggregatable o1, Aggregatable o2, int length) {
        for (int i = 0; i < length && i < sortSpec.fields.length; i++) {
            Object f1 = o1.getFirstFieldValue(sortSpec.fields[i]);
            Object f2 = o2.getFirstFieldValue(sortSpec.fields[i]);
            int res;
            // shortcuts on nulls
            if (f1==null&&f2==null) {
                res = 0;
            }
            else if (f1==null) {
                res = -1;
            }
            else if (f2==null) {
                res = 1;
            }
            // normal case
            else if (f1 instanceof Comparable&&f2 instanceof Comparable)
            {
                res = ((Comparable)f1).compareTo(f2);
            }
            // treat as a string comparison
            else {
                String s1 = String.valueOf(f1);
                String s2 = String.valueOf(f2);
                res = s1.compareTo(s2);
            }
            if (res != 0) {
                // For example, in a descending field f1=2 and f2=5 give res<0, so this returns a
                // positive number and o1 sorts after o2.
                if (sortSpec.ascending[i]) {
                    return res;
                } else {
                    return -res;
                }
            }
        }
        return 0;
    }
}
