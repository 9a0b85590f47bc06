/*
 * Checks that an EmitResult built from another one through the copying builder keeps the base's
 * error handler: a failure given to the derived result's handler lands in the list that the base's
 * handler fills.
 */
package com.ixsadex.fusion.connector.plugin.ext.processor;

import static org.junit.Assert.assertEquals;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EmitResultTest {

  /** A processor derives a result from its input; a failure is then reported through the derived result. */
  @Test
  public void aDerivedResultReportsFailuresToTheHandlerOfItsBase() {
    List<String> reported = new ArrayList<>();
    EmitResult base = EmitResult.builder()
        .withId("a")
        .withFetchInput(FetchInput.builder("a").build())
        .withResult(Document.builder("a").build())
        .withErrorHandler(t -> reported.add(t.getMessage()))
        .build();

    EmitResult derived = EmitResult.builder(base).withAdditionalResult(Document.builder("a-copy").build()).build();
    derived.getErrorHandler().accept(new RuntimeException("stream failed"));

    // Comparing with a singleton list means the handler ran exactly once and the message arrived
    // unchanged.
    assertEquals(Collections.singletonList("stream failed"), reported);
  }
}
