/*
 * Checks that reading an object schema from JSON with Jackson keeps its propertyGroups list,
 * including each group's label and the order of its property names.
 */
package com.ixsadex.apollo.pipeline.schema;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ObjectTypeTest {

  @Test
  public void readSchemaKeepsItsPropertyGroups() throws Exception {
    ObjectMapper mapper = ObjectMapperFactory.create();
    ObjectType schema = mapper.readValue("{\"type\":\"object\",\"properties\":{\"a\":{\"type\":\"string\"},"
        + "\"b\":{\"type\":\"string\"}},\"propertyGroups\":[{\"label\":\"Main\",\"properties\":[\"a\",\"b\"]}]}",
        ObjectType.class);

    // The expected value is a one-element list, so the test fails if groups are dropped or
    // duplicated, or if the names come back as b, a.
    assertEquals(Collections.singletonList(new ObjectType.PropertyGroup("Main", Arrays.asList("a", "b"))),
        schema.getPropertyGroups());
  }
}
