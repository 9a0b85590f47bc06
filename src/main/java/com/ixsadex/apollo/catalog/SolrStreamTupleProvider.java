/*
 * Writes every tuple the stream iterator yields, in order, as one element of a JSON array through
 * Jackson's object serialization.
 */
package com.ixsadex.apollo.catalog;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ixsadex.apollo.common.models.catalog.TupleProvider;
import com.ixsadex.spark.query.TupleStreamIterator;

import java.io.IOException;

public class SolrStreamTupleProvider implements TupleProvider {

  private TupleStreamIterator streamIterator;
  public SolrStreamTupleProvider(TupleStreamIterator streamIterator) {
    this.streamIterator = streamIterator;
  }

  @Override
  public void tuplesToJson(JsonGenerator jgen, SerializerProvider provider) throws IOException {
    jgen.writeStartArray();
    // The iterator is drained by this call, so writing again would produce an empty array.
    while (streamIterator.hasNext()) {
      jgen.writeObject(streamIterator.nextTuple());
    }
    jgen.writeEndArray();
  }
}
