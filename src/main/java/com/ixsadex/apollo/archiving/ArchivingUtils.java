/*
 * Reads the first value of a multi-valued property list; an empty list or null first element
 * yields the default, and "true" gives TRUE while "yes" gives FALSE.
 */
package com.ixsadex.apollo.archiving;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ArchivingUtils {
  public static Boolean convert(List<Object> values, Boolean defaultValue) {
    return CollectionUtils.isEmpty(values)? defaultValue : ((values.get(0) == null)? defaultValue : Boolean.valueOf(values.get(0).toString()));
  }

  public static String convert(List<Object> values) {
    return CollectionUtils.isEmpty(values) ? null : (values.get(0) == null ? null : values.get(0).toString());
  }
}
