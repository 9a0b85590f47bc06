package com.ixsadex.apollo.common.models.catalog;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

/**
 * The results of a catalog query. Serialises as a JSON array of rows, streamed from the tuple
 * provider, so large results are never held in memory.
 */
public class CatalogQueryResults implements JsonSerializable {
  private final TupleProvider tupleProvider;

  public CatalogQueryResults(TupleProvider tupleProvider) {
    this.tupleProvider = tupleProvider;
  }

  public TupleProvider getTupleProvider() {
    return tupleProvider;
  }

  @Override
  public void serialize(JsonGenerator gen, SerializerProvider serializers) throws IOException {
    tupleProvider.tuplesToJson(gen, serializers);
  }

  @Override
  public void serializeWithType(JsonGenerator gen, SerializerProvider serializers, TypeSerializer typeSer) throws IOException {
    serialize(gen, serializers);
  }
}
