/*
 * Writes one query pipeline definition as JSON. It first records the pipeline id in its properties
 * and each stage id in that stage's additional properties, then hands the entity to the inherited
 * redacting writer. That writer is built from the injected query pipeline redactor and
 * ObjectMapper.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;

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
public class RedactingQueryPipelineMessageBodyWriter extends RedactingMessageBodyWriter<QueryPipelineDefinition> {

  @Inject
  public RedactingQueryPipelineMessageBodyWriter(final DefaultMessageBodyRedactor.QueryPipelineDefinitionMessageBodyRedactor redactor,
                                                 ObjectMapper mapper) {
    super(redactor, QueryPipelineDefinition.class, mapper);
  }

  @java.lang.Override
  public void writeTo(QueryPipelineDefinition entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    // A pipeline with id q1 and stages s1 and s2 gets secretSourcePipelineId q1 on the pipeline
    // and secretSourceStageId s1 and s2 on the stages. An existing value under either key is
    // replaced.
    entity.getProperties().put("secretSourcePipelineId", entity.getId());
    entity.getStageConfigurations().forEach(stageConfig -> stageConfig.getAdditionalProperties().put("secretSourceStageId", stageConfig.getId()));
    // Must follow both puts, or the inherited writer would receive the entity before it is tagged.
    super.writeTo(entity, type, genericType, annotations, mediaType, httpHeaders, entityStream);
  }
}
