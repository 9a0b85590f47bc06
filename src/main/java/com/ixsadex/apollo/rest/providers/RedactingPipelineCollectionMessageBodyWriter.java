/*
 * JAX-RS provider that writes collections of PipelineDefinition as JSON. It passes the injected
 * pipeline redactor, the element class and the Jackson ObjectMapper to the generic redacting
 * collection writer, which does the work.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.pipeline.PipelineDefinition;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class RedactingPipelineCollectionMessageBodyWriter extends RedactingCollectionMessageBodyWriter<PipelineDefinition> {
  @Inject
  public RedactingPipelineCollectionMessageBodyWriter(DefaultMessageBodyRedactor.PipelineDefinitionMessageBodyRedactor redactor,  ObjectMapper mapper) {
    super(redactor, PipelineDefinition.class, mapper);
  }
}
