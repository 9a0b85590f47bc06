/*
 * Writes a single index pipeline definition as JSON. It tags the pipeline's properties with the
 * pipeline id and each stage configuration's additional properties with that stage's id. It then
 * delegates to the inherited redacting writer, which is built from the injected index pipeline
 * redactor and ObjectMapper.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class RedactingIndexPipelineMessageBodyWriter extends RedactingMessageBodyWriter<IndexPipelineDefinition> {

  /**
   * The injector supplies the concrete nested redactor type, which is what ties this writer to
   * IndexPipelineDefinition.
   */
  @Inject
  public RedactingIndexPipelineMessageBodyWriter(final DefaultMessageBodyRedactor.IndexPipelineDefinitionMessageBodyRedactor redactor,
                                                 ObjectMapper mapper) {
    super(redactor, IndexPipelineDefinition.class, mapper);
  }

  @Override
  public void writeTo(IndexPipelineDefinition entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    // Tag the pipeline and its stages with their ids so the source of each secret can be identified
    entity.getProperties().put("secretSourcePipelineId", entity.getId());
    entity.getStageConfigurations().forEach(stageConfig -> stageConfig.getAdditionalProperties().put("secretSourceStageId", stageConfig.getId()));
    // Runs only after both kinds of tag are set, so the inherited writer receives the tagged
    // entity. Moving this call above the puts would hand the entity over without them.
    super.writeTo(entity, type, genericType, annotations, mediaType, httpHeaders, entityStream);
  }
}
