/*
 * JAX-RS provider that writes a single PipelineDefinition as JSON. It hands the pipeline redactor,
 * the class and the Jackson ObjectMapper to the generic redacting writer, which does the work.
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
public class RedactingPipelineMessageBodyWriter extends RedactingMessageBodyWriter<PipelineDefinition> {

  @Inject
  public RedactingPipelineMessageBodyWriter(DefaultMessageBodyRedactor.PipelineDefinitionMessageBodyRedactor redactor,  ObjectMapper mapper) {
    super(redactor, PipelineDefinition.class, mapper);
  }
}
