package com.ixsadex.mongodb.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.Arrays;

import org.junit.Test;

/**
 * The flat converter turns a MongoDB document into one pipeline document with its top-level
 * fields; a list of plain values becomes a multi-valued field and a nested document is left out.
 */
public class FlatRepresentationConverterTest {

  @Test
  public void convertsTheTopLevelFieldsOfADocument() {
    BasicDBList tags = new BasicDBList();
    tags.add("red");
    tags.add("small");
    BasicDBObject mongoDocument = new BasicDBObject("title", "lamp").append("price", 25.0).append("tags", tags)
        .append("maker", new BasicDBObject("name", "acme"));

    PipelineDocument doc = new FlatRepresentationConverter().convert(mongoDocument);

    assertEquals("lamp", doc.getFirstFieldValue("title"));
    assertEquals(25.0, doc.getFirstFieldValue("price"));
    assertEquals(Arrays.asList("red", "small"), doc.getFieldValues("tags"));
    assertFalse(doc.hasField("name"));
  }
}
