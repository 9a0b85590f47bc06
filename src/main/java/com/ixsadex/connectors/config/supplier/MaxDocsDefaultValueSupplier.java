package com.ixsadex.connectors.config.supplier;

import com.ixsadex.connectors.common.models.Defaults;

import java.util.function.Supplier;

/**
 * Default of "max_docs": the datasource default from {@link Defaults} (-1, no limit, when unset).
 */
public class MaxDocsDefaultValueSupplier implements Supplier<String> {

  @Override
  public String get() {
    Object value = Defaults.INSTANCE.get(Defaults.Group.datasource, "max_docs");
    return value == null ? "-1" : value.toString();
  }
}
