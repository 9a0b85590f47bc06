/*
 * Orders CompoundKey values field by field, in the order a SortSpec lists them, and reverses the
 * sign for fields not marked ascending. Field names are converted to BytesCharSequence once, in
 * the constructors, so each comparison looks them up directly in the key's map.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.common.chars.BytesCharSequence;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for the {@link CompoundKey} values based on a sort spec definition.
 */
public final class CompoundKeyComparator implements Comparator<CompoundKey>, Serializable {

  private final SortSpec sortSpec;
  private final BytesCharSequence[] fields;

  public CompoundKeyComparator(SortSpec spec) {
    sortSpec = spec;
    fields = initFields();
  }

  private BytesCharSequence[] initFields() {
    BytesCharSequence[] res = new BytesCharSequence[sortSpec.fields.length];
    for (int i=0; i<sortSpec.fields.length; i++) {
      res[i] = BytesCharSequence.of(sortSpec.fields[i]);
    }
    return res;
  }

  public CompoundKeyComparator(String ... fields) {
    sortSpec = new SortSpec(fields);
    this.fields = initFields();
  }

  public CompoundKeyComparator(String sortSpec) {
    this.sortSpec = new SortSpec(sortSpec);
    this.fields = initFields();
  }

  @Override
  public int compare(CompoundKey o1, CompoundKey o2) {
    return compare(o1, o2, sortSpec.fields.length);
  }

  /**
   * Stops at the first field that differs, and a length below the field count compares only a
   * prefix of the fields.
   */
  public int compare(CompoundKey o1, CompoundKey o2, int length) {
    for (int i=0; i<length; i++) {
      Object f1 = o1.keys.get(fields[i]);
      Object f2 = o2.keys.get(fields[i]);
      int res;
      if (f1 instanceof Comparable && f2 instanceof Comparable) {
        res = ((Comparable)f1).compareTo(f2);
      } else {
        // Missing or non-comparable values are compared as strings, so a null value becomes
        // "null".
        String s1 = String.valueOf(f1);
        String s2 = String.valueOf(f2);
        res = s1.compareTo(s2);
      }
      if (res != 0) {
        if (sortSpec.ascending[i]) return res;
        else return -res;
      }
    }
    return 0;
  }

  public int compareGroupingFields(CompoundKey o1, CompoundKey o2) {
    // Uses only the first groupingFieldsLength fields of the sort spec.
    return compare(o1, o2, sortSpec.groupingFieldsLength);
  }

}
