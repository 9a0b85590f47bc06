package com.ixsadex.apollo.pipeline.schema;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Supplies a new random id; the default value supplier of generated ids.
 */
public class UUIDSupplier implements Supplier<String> {
  public static final UUIDSupplier DEFAULT = new UUIDSupplier();

  @Override
  public String get() {
    return UUID.randomUUID().toString();
  }
}
