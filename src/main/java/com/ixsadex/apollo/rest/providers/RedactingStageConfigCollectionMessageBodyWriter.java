/*
 * Serializes collections of stage configurations as JSON by passing the injected stage config
 * redactor, the model class and the ObjectMapper to the inherited redacting collection writer. It
 * adds no tagging of its own.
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
public class RedactingStageConfigCollectionMessageBodyWriter extends RedactingCollectionMessageBodyWriter<StageConfig> {
  @Inject
  public RedactingStageConfigCollectionMessageBodyWriter(final DefaultMessageBodyRedactor.StageConfigMessageBodyRedactor redactor, ObjectMapper mapper) {
    super(redactor, StageConfig.class, mapper);
  }
}
