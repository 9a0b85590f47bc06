package com.ixsadex.apollo.pipeline;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The pipeline and parser templates that ship with the server read into typed definitions, stage
 * by stage, as the template resources read them.
 */
public class PipelineTemplatesTest {

  @Test
  public void shippedTemplatesRead() {
    ConfigResourceLoaderFactory loader = new ConfigResourceLoaderFactory(ObjectMapperFactory.create());

    Map<String, IndexPipelineDefinition> pipelines = loader.loadConfigsFromResource(
        "default-configs/index-pipelines.json", IndexPipelineDefinition.class, null).get();
    assertEquals("[field-mapping, solr-index]", pipelines.get("default").getStageConfigurations().stream()
        .map(StageConfig::getType).collect(Collectors.toList()).toString());

    Map<String, ParserConfig> parsers = loader.loadConfigsFromResource(
        "default-configs/parsers.json", ParserConfig.class, null).get();
    assertEquals("[json, xml, html, text, tikafork]", parsers.get("_system").getParserStages().stream()
        .map(c -> c.getType()).collect(Collectors.toList()).toString());
  }
}
