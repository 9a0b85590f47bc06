/*
 * Checks that validating a document against a schema whose item_id field is typed plong leaves no
 * entries in the returned result and turns the string value into a Long of exactly the same
 * number.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.Collections;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

public class SolrDocumentValidatorTest {

  @Test
  public void largeLongIdIsKeptExactly() {
    SolrSchemaLoader.SolrSchema schema = new SolrSchemaLoader.SolrSchema(false,
        Collections.singletonMap("item_id", new SolrField("item_id", "plong", true, true, false)),
        Collections.emptyList(), "id");
    SolrDocumentValidator validator = new SolrDocumentValidator(collection -> Optional.of(schema));
    SolrInputDocument doc = new SolrInputDocument();
    // This is 2^53 + 1, the smallest positive integer a double cannot hold, so a conversion
    // through floating point would give 9007199254740992 instead.
    doc.addField("item_id", "9007199254740993");

    assertTrue(validator.validateDocument("shop", doc, null, false, false, null).isEmpty());
    assertEquals(9007199254740993L, doc.getFieldValue("item_id"));
  }
}
