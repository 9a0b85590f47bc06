/*
 * Assigns CompoundKey keys to Spark partitions by hashing the joined string values of the grouping
 * fields only, so keys with the same grouping values land in the same partition whatever their
 * other parts are.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.common.chars.BytesCharSequence;

import java.io.Serializable;
import java.util.List;

import org.apache.spark.HashPartitioner;

public final class GroupingPartitioner
        extends HashPartitioner
        implements Serializable
{
    private final BytesCharSequence[] groupingFields;

    public GroupingPartitioner(int numPartitions, List<String> groupingFields) {
        super(numPartitions);
        // With no grouping fields every key would hash the same empty string, so an empty list is
        // rejected.
        if (groupingFields.isEmpty()) {
            throw new IllegalArgumentException("groupingFields must not be empty");
        }
        this.groupingFields = new BytesCharSequence[groupingFields.size()];
        for (int i = 0; i< groupingFields.size(); i++) {
            this.groupingFields[i] = BytesCharSequence.of(groupingFields.get(i));
        }
    }

    @Override
    public int getPartition(Object key) {
        CompoundKey ckey = (CompoundKey) key;
        StringBuilder sb = new StringBuilder();
        for (BytesCharSequence gf : groupingFields) {
            // A missing value is appended as "null". Values are joined with no separator, so
            // "ab"+"c" and "a"+"bc" hash the same; this only places them in the same partition.
            Object val = ckey.keys.get(gf);
            sb.append(String.valueOf(val));
        }
        return super.getPartition(sb.toString());
    }
}
