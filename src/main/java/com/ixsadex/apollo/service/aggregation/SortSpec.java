/*
 * Holds an ordered list of sort fields with an ascending flag for each. When built from grouping
 * fields, those fields come first, always ascending, and groupingFieldsLength counts them, which
 * lets SortingComparator compare the grouping prefix alone.
 */
package com.ixsadex.apollo.service.aggregation;

import java.io.Serializable;
import java.util.List;

public class SortSpec implements Serializable {

    public final String[] fields;
    public final boolean[] ascending;
    public final int groupingFieldsLength;

    /**
     * Every field sorts ascending and no field counts as a grouping field.
     */
    public SortSpec(String... fields) {
        if (fields==null||fields.length==0)  {
            throw new IllegalArgumentException("sorting fields cannot be empty");
        }
        this.fields = fields;
        this.ascending = new boolean[fields.length];
        for (int i = 0; i < fields.length; i ++) {
            ascending[i] = true;
        }
        this.groupingFieldsLength = 0;
    }

    public SortSpec(List<String> groupingFields, String sortSpec) {

        if (sortSpec==null) {
            throw new IllegalArgumentException("sortSpec cannot be null");
        }
        // The spec is comma-separated "field [direction]" entries. Only "asc" or a missing
        // direction means ascending, and any other word means descending. For example
        // groupingFields [g] with "ts desc, name" gives fields [g, ts, name], ascending [true,
        // false, true] and groupingFieldsLength 1.
        String[] specs = sortSpec.split(",");
        final int len = specs.length + groupingFields.size();
        this.fields = new String[len];
        this.ascending = new boolean[len];
        this.groupingFieldsLength = groupingFields.size();

        int i = 0;
        for (String groupingField : groupingFields) {
            this.fields[i] = groupingField;
            this.ascending[i] = true;
            i++;
        }
        for (int j = 0; i < len; i++, j++) {
            String[] parts = specs[j].trim().split(" ");
            this.fields[i] = parts[0];
            if (parts.length>1) {
                if (parts[1].equals("asc")) {
                    this.ascending[i] = true;
                } else {
                    this.ascending[i] = false;
                }
            } else {
                this.ascending[i] = true;
            }
        }

    }
}
