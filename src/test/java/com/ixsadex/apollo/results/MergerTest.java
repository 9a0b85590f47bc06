/*
 * Merges two vertices that share the key field value acme and checks that one element results,
 * holding the properties of both.
 */
package com.ixsadex.apollo.results;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Element;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MergerTest {

  @Test
  public void mergedElementKeepsTheFirstElementsProperties() {
    Map<String, Object> first = new HashMap<>();
    first.put("entity_id_s", "acme");
    first.put("name_s", "Acme Corp");
    Map<String, Object> second = new HashMap<>();
    second.put("entity_id_s", "acme");
    second.put("city_s", "Paris");

    // entity_id_s is the field the two vertices are matched on; name_s comes only from the first
    // and city_s only from the second.
    List<Element> merged = Merger.mergeResults(
        Arrays.<Element>asList(new SolrVertex(first, "acme"), new SolrVertex(second, "acme")), "entity_id_s");

    assertEquals(1, merged.size());
    assertEquals("Acme Corp", merged.get(0).getProperty("name_s"));
    assertEquals("Paris", merged.get(0).getProperty("city_s"));
  }
}
