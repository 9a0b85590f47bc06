/*
 * Binds the inherited template operations for ParserConfig to a service name and path held in this
 * interface's own constants.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;

import javax.ws.rs.Path;

/**
 * Defines a REST interface for templates for {@link ParserConfig}
 */
@ServiceName(ParserTemplateClientResource.SERVICE_NAME)
@Path(ParserTemplateClientResource.PATH)
public interface ParserTemplateClientResource extends AbstractTemplateClientResource<ParserConfig> {

  String SERVICE_NAME = "parser-templates";

  String PATH = "/templates/parsers";

  String DEFAULT_PARSER_CONFIG_RESOURCE = "default-configs/parsers.json";

}
