package com.ixsadex.apollo.common;

/** A field of a fixed set of stored fields: its stored name, display name and whether it must be present. */
public interface EnumeratedField {
  String getFieldName();

  String getPrettyName();

  boolean isRequired();
}
