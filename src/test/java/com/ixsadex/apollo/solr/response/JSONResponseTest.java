/*
 * Checks that a group value holding an escaped double quote is matched as the unescaped string
 * when a grouped response's documents are fetched and updated. Only p1 is in that group, and the
 * update must not throw.
 */
package com.ixsadex.apollo.solr.response;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class JSONResponseTest {

  @Test
  public void groupValueWithADoubleQuoteFindsAndUpdatesItsDocs() throws Exception {
    AbstractResponse response = JSONResponse.create("{\"grouped\":{\"size\":{\"matches\":2,\"groups\":["
        + "{\"groupValue\":\"12\\\" pizza\",\"doclist\":{\"numFound\":1,\"start\":0,\"docs\":[{\"id\":\"p1\"}]}},"
        + "{\"groupValue\":\"small\",\"doclist\":{\"numFound\":1,\"start\":0,\"docs\":[{\"id\":\"p2\"}]}}]}}}");

    List<ResponseDocument> docs = response.getDocumentsForGroupValue("12\" pizza");
    assertEquals(1, docs.size());
    assertEquals("p1", docs.get(0).getField("id"));
    response.updateDocumentsForGroupValue("12\" pizza", docs);
  }
}
