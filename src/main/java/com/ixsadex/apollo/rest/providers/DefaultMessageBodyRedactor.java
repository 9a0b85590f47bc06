/*
 * Wraps one SchemaProcessor, built around a RedactingSchemaVisitor, and runs it over an entity
 * through redactEntity. The generic base keeps the entity's Class for subclasses. The four nested
 * subclasses fix T to the index pipeline, query pipeline, stage config and search cluster models,
 * so each can be requested by its own concrete type. The writers in this package take those nested
 * types as constructor arguments.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.RedactingSchemaVisitor;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;

public class DefaultMessageBodyRedactor<T> implements MessageBodyRedactor<T> {

  /**
   * Built once in the constructor and reused for every entity that redactEntity receives.
   */
  private final SchemaProcessor processor;
  private final Class<T> clazz;

  /**
   * Protected, so instances come only from subclasses that supply the model class, such as the
   * nested ones below.
   */
  protected DefaultMessageBodyRedactor(Class<T> clazz) {
    processor = new SchemaProcessor(new RedactingSchemaVisitor());
    this.clazz = clazz;
  }

  protected Class<T> getClazz() {
    return this.clazz;
  }

  protected SchemaProcessor getRedactingProcessor() {
    return processor;
  }

  @Override
  public void redactEntity(T entity) {
    // The method returns nothing, so any redaction is whatever the processor does to the object it
    // is passed.
    processor.process(entity);
  }

  /**
   * Each nested class only binds T to one model class and adds no behaviour of its own.
   */
  public static class IndexPipelineDefinitionMessageBodyRedactor extends DefaultMessageBodyRedactor<IndexPipelineDefinition> {
    protected IndexPipelineDefinitionMessageBodyRedactor() {
      super(IndexPipelineDefinition.class);
    }
  }

  public static class QueryPipelineDefinitionMessageBodyRedactor extends DefaultMessageBodyRedactor<QueryPipelineDefinition> {
    protected QueryPipelineDefinitionMessageBodyRedactor() {
      super(QueryPipelineDefinition.class);
    }
  }

  public static class StageConfigMessageBodyRedactor extends DefaultMessageBodyRedactor<StageConfig> {
    protected StageConfigMessageBodyRedactor() {
      super(StageConfig.class);
    }
  }

  public static class SearchClusterMessageBodyRedactor extends DefaultMessageBodyRedactor<SearchCluster> {
    protected SearchClusterMessageBodyRedactor() {
      super(SearchCluster.class);
    }
  }
}
