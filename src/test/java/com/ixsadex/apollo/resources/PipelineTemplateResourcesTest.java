/*
 * Builds the index pipeline and parser template resources over a config resource loader and checks
 * what they serve: the default index pipeline template under the requested id with its three stage
 * types in order, a parser template under a new id with its five parser stage types in order, and
 * a 404 RESTError for a template name that does not exist.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The index pipeline and parser template resources serve the templates that ship with the server,
 * under the id the caller asks for, and answer 404 for a template that does not exist.
 */
public class PipelineTemplateResourcesTest {

  @Test
  public void templatesAreServedUnderTheAskedId() throws Throwable {
    ObjectMapper mapper = ObjectMapperFactory.create();
    ConfigResourceLoaderFactory loader = new ConfigResourceLoaderFactory(mapper);

    // The argument becomes the id of the returned pipeline; the stage types must match the
    // template's, in order.
    IndexPipelineDefinition pipeline = new IndexPipelineTemplateResource(loader, null, mapper).getDefaultTemplate("products");
    assertEquals("products", pipeline.getId());
    assertEquals("[field-mapping, solr-dynamic-field-name-mapping, solr-index]",
        pipeline.getStageConfigurations().stream().map(StageConfig::getType).collect(Collectors.toList()).toString());

    ParserTemplateResource parsers = new ParserTemplateResource(loader, null, mapper);
    // The first argument picks the template and the second becomes the id of the returned parser.
    ParserConfig parser = parsers.getTemplate("_system", "my-parser");
    assertEquals("my-parser", parser.getId());
    assertEquals("[json, xml, html, text, tikafork]",
        parser.getParserStages().stream().map(ParserStageConfig::getType).collect(Collectors.toList()).toString());

    try {
      // An unknown template name gives status 404 even though no id is asked for.
      parsers.getTemplate("no-such-template", null);
      fail("an unknown template was served");
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
    }
  }
}
