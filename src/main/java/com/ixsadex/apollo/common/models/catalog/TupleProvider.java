package com.ixsadex.apollo.common.models.catalog;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/** Source of the result rows of a catalog query, written straight to JSON as they are read. */
public interface TupleProvider {
  /** Writes the rows as a JSON array. */
  void tuplesToJson(JsonGenerator jgen, SerializerProvider provider) throws IOException;
}
