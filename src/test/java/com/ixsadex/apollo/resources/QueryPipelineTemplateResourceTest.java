/*
 * Builds the template resource with a loader that reads configs from the classpath and null for
 * its second dependency. It then checks the listing, a template handed out under the caller's id,
 * one handed out with no id, and a 404 for an unknown name.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import org.junit.Test;

/**
 * Query pipeline templates are read from the classpath (here the test's
 * default-configs/query-pipelines.json) and handed out under the id the caller asks for.
 */
public class QueryPipelineTemplateResourceTest {

  @Test
  public void templatesAreListedAndHandedOutUnderANewId() throws Throwable {
    ObjectMapper mapper = ObjectMapperFactory.create();
    QueryPipelineTemplateResource templates = new QueryPipelineTemplateResource(new ConfigResourceLoaderFactory(mapper), null, mapper);

    // The templates are counted by iterating, so only iteration over the returned value is relied
    // on.
    int count = 0;
    for (QueryPipelineDefinition ignored : templates.getTemplates()) {
      count++;
    }
    assertEquals(2, count);
    QueryPipelineDefinition mine = templates.getSearchDefaultsTemplate("shop-search");
    assertEquals("shop-search", mine.getId());
    assertEquals("facet", mine.getStageConfigurations().get(1).getType());
    // With a null id a fresh id is made for the copy; only its length is checked, not its content.
    assertEquals(36, templates.getTemplate("plain", null).getId().length());
    // The unknown name must end in a RESTError carrying 404; fail() is reached only if no
    // exception is thrown.
    try {
      templates.getTemplate("nope", "x");
      fail("unknown template served");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }
}
