/*
 * Serializes a collection of query pipeline definitions as JSON through the inherited redacting
 * collection writer. Before writing, it puts each pipeline's id into its properties under
 * secretSourcePipelineId and each stage's id into that stage's additional properties under
 * secretSourceStageId. The constructor passes the injected query pipeline redactor, the model
 * class and the ObjectMapper to the superclass.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;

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
public class RedactingQueryPipelineCollectionMessageBodyWriter extends RedactingCollectionMessageBodyWriter<QueryPipelineDefinition> {
  @Inject
  public RedactingQueryPipelineCollectionMessageBodyWriter(final DefaultMessageBodyRedactor.QueryPipelineDefinitionMessageBodyRedactor redactor,
                                                           ObjectMapper mapper) {
    super(redactor, QueryPipelineDefinition.class, mapper);
  }

  @Override
  public void writeTo(Collection<QueryPipelineDefinition> entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    // Every element is tagged before the one super.writeTo call for the whole collection. With an
    // empty collection nothing is tagged and the collection is still written. Tagging the same
    // pipeline twice leaves a single entry, because put overwrites the key.
    for (QueryPipelineDefinition pipelineDefinition : entity) {
      pipelineDefinition.getProperties().put("secretSourcePipelineId", pipelineDefinition.getId());
      pipelineDefinition.getStageConfigurations().forEach(stageConfig -> stageConfig.getAdditionalProperties().put("secretSourceStageId", stageConfig.getId()));
    }
    // Delegation comes last, so the inherited writer sees every pipeline and stage already tagged.
    super.writeTo(entity, type, genericType, annotations, mediaType, httpHeaders, entityStream);
    }
  }
