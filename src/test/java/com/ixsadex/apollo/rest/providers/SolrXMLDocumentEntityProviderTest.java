/*
 * Parses a Solr XML add command holding one doc through the entity provider and checks the
 * resulting pipeline document's id and that both values of the repeated cat_ss field are kept.
 */
package com.ixsadex.apollo.rest.providers;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import org.junit.Test;

/**
 * Solr XML documents posted to an index pipeline become pipeline documents with every value of a
 * repeated field.
 */
public class SolrXMLDocumentEntityProviderTest {

  @Test
  public void aRepeatedFieldKeepsAllItsValues() throws Exception {
    String xml = "<add><doc><field name=\"id\">x1</field><field name=\"cat_ss\">a</field><field name=\"cat_ss\">b</field></doc></add>";
    // Only the stream is supplied; the other five arguments are null, so the provider must parse
    // from the stream alone.
    Iterator<PipelineDocument> docs = new SolrXMLDocumentEntityProvider(new MetricRegistry())
        .readFrom(null, null, null, null, null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).iterator();
    PipelineDocument doc = docs.next();
    assertEquals("x1", doc.getId());
    // The list expects a before b, so document order is kept as well.
    assertEquals(Arrays.asList("a", "b"), doc.getFieldValues("cat_ss"));
  }
}
