/*
 * Builds an SQL template job whose query holds two placeholders and checks that only ${types}, the
 * one just before the closing parenthesis of the IN list, comes back as a parameter.
 */
package com.ixsadex.apollo.aggregation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SQLTemplateJobConfigTest {

  @Test
  public void placeholderBeforeParenthesisIsOfferedAsParameter() {
    SQLTemplateJobConfig job = new SQLTemplateJobConfig("job", "sigs", null,
        "SELECT * FROM ${inputCollection} WHERE type IN (${types})", null, null, null, null,
        false, true, true, null, null, true, null, null);
    assertEquals(1, job.parameters.size());
    assertEquals("types", job.parameters.get(0).getKey());
  }
}
