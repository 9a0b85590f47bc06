/*
 * Serializes a collection of index pipeline definitions as JSON through the inherited redacting
 * collection writer. Before writing, it tags every pipeline with its id under
 * secretSourcePipelineId and every stage configuration with its id under secretSourceStageId. The
 * injected index pipeline redactor, the model class and the ObjectMapper go to the superclass,
 * which does the writing.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class RedactingIndexPipelineCollectionMessageBodyWriter extends RedactingCollectionMessageBodyWriter<IndexPipelineDefinition> {
  @Inject
  public RedactingIndexPipelineCollectionMessageBodyWriter(final DefaultMessageBodyRedactor.IndexPipelineDefinitionMessageBodyRedactor redactor,
                                                           ObjectMapper mapper) {
    super(redactor, IndexPipelineDefinition.class, mapper);
  }

  @Override
  public void writeTo(Collection<IndexPipelineDefinition> entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    // All tagging finishes before the single super.writeTo call, so the whole collection is handed
    // over with its tags in place. An empty collection skips the loop and is still written. A put
    // on a key that is already present replaces the earlier value, so a pipeline with id p1 ends
    // with exactly one secretSourcePipelineId entry, p1.
    for (IndexPipelineDefinition pipelineDefinition : entity) {
      pipelineDefinition.getProperties().put("secretSourcePipelineId", pipelineDefinition.getId());

      pipelineDefinition.getStageConfigurations().forEach(stageConfig -> stageConfig.getAdditionalProperties().put("secretSourceStageId", stageConfig.getId()));
    }

    super.writeTo(entity, type, genericType, annotations, mediaType, httpHeaders, entityStream);
  }
}
