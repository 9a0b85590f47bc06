/*
 * Checks stage configs against the schema that SchemaValidator builds for their classes, using one
 * ObjectMapper for both reading and checking. A short-filter config inside the schema passes, and
 * one that breaks a minimum fails with one error on its length field. A regex-filter config with
 * an unbalanced pattern fails while it is still being read.
 */
package com.ixsadex.apollo.pipeline.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.RegexFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.ShortLengthFilterConfig;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import org.junit.Test;

/**
 * Stage configs are checked against the schema their annotations give: a config within it passes,
 * one that breaks a minimum is refused, and a bad regular expression is refused when read.
 */
public class StageConfigValidationTest {

  /**
   * Shared by read and the validator, so the subtypes registered on it let both resolve each
   * config's "type" property.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  @Test
  public void schemaRefusesABadStageConfig() throws Throwable {
    // Registered before anything is read, so "short-filter" and "regex-filter" can resolve to
    // these config classes.
    mapper.registerSubtypes(ShortLengthFilterConfig.class, RegexFilterConfig.class);
    SchemaValidator validator = new SchemaValidator(mapper);

    // Length 3 meets the minimum, so this call must return without throwing.
    validator.validateStageConfig(read("{\"type\":\"short-filter\",\"id\":\"s\",\"filters\":[{\"sourceField\":\"body\",\"length\":3}]}"));
    try {
      validator.validateStageConfig(read("{\"type\":\"short-filter\",\"id\":\"s\",\"filters\":[{\"sourceField\":\"body\",\"length\":0}]}"));
      fail("a length under the minimum of 1 passed");
    } catch (RESTValidationError e) {
      // Exactly one error is expected, and the assertion message prints the whole error if the
      // count differs.
      assertEquals(e.toString(), 1, e.getValidationErrors().size());
      // The error's field path must name the length property. Here that is the filters entry whose
      // length is 0.
      assertTrue(e.getValidationErrors().get(0).field, e.getValidationErrors().get(0).field.contains("length"));
    }

    try {
      read("{\"type\":\"regex-filter\",\"id\":\"r\",\"filters\":[{\"field\":\"body\",\"pattern\":\"(unclosed\"}]}");
      fail("a bad pattern was read");
    } catch (Exception e) {
      // Either the cause is a validation error or the message mentions the pattern, so the test
      // does not depend on which layer refuses it.
      assertTrue(e.toString(), e.getCause() instanceof RESTValidationError || e.toString().contains("pattern"));
    }
  }

  private StageConfig read(String json) throws Exception {
    return mapper.readValue(json, StageConfig.class);
  }
}
