/*
 * Writes a single stage configuration as JSON using only the inherited redacting writer, with the
 * injected stage config redactor and ObjectMapper. It adds no id tags.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.StageConfig;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class RedactingStageConfigMessageBodyWriter extends RedactingMessageBodyWriter<StageConfig> {

  @Inject
  public RedactingStageConfigMessageBodyWriter(final DefaultMessageBodyRedactor.StageConfigMessageBodyRedactor redactor, ObjectMapper mapper) {
    super(redactor, StageConfig.class, mapper);
  }
}
