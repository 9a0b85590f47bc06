package com.ixsadex.apollo.common;

/**
 * These are a pretty loose collection of constants that apply to the various
 * apollo query and index pipelines/stages.  Putting them together in 
 * one place.
 *
 */
public class PipelineConstants {

  public static final String INDEX_STAGE_PACKAGES_KEY = "com.ixsadex.apollo.pipeline.index.stages.packages";
  public static final String QUERY_STAGE_PACKAGES_KEY = "com.ixsadex.apollo.pipeline.query.stages.packages";
  // Default Query and Index pipeline ids.
  @Deprecated
  public static final String DEFAULT_INDEX_PIPELINE_ID = "default";
  /**
   * Both deprecated default pipeline ids hold "default", the same value as
   * DEFAULT_PIPELINE_TEMPLATE.
   */
  @Deprecated
  public static final String DEFAULT_QUERY_PIPELINE_ID = "default";

  /**
   * TODO: Hardcoded names for some System pipelines
   */
  public static final String RELATED_ITEMS_PIPELINE_ID = "related-items";

  /**
   * This is a pre-defined pipeline  template
   */
  public static final String DEFAULT_PIPELINE_TEMPLATE = "default";

  /**
   *  Default pipeline for a given collection is named after the collection itself.
   * @deprecated Pipelines are named after the collection name alone.
   */
  @Deprecated
  public static final String DEFAULT_PIPELINE_SUFFIX = "";

  /**
   * A collection named "default" maps to the "default" pipeline. Any other name maps to itself
   * plus DEFAULT_PIPELINE_SUFFIX. That suffix is empty, so "products" gives "products". A null
   * name gives the string "null".
   */
  public static String getDefaultIndexPipelineForCollection(String collectionName) {
    if ("default".equals(collectionName)) {
      return "default";
    } else {
        return collectionName + DEFAULT_PIPELINE_SUFFIX;
    }
  }

  /**
   * This follows the same rule as the index variant, so a collection's default index and query
   * pipelines share one id.
   */
  public static String getDefaultQueryPipelineForCollection(String collectionName) {
    if ("default".equals(collectionName)) {
      return "default";
    } else {
        return collectionName + DEFAULT_PIPELINE_SUFFIX;
    }
  }

  /**
   * Index documents may use this file field for an input stream.
   */
  public static final String F_INPUTSTREAM = "_input_stream_";

  /**
   * name of the standard solr index stage
   */
  public static final String SOLR_DEFAULT_STAGE = "solr-default";

  /*
   * (Optional) Name of the solr indexing stage to use in pipelines
   * for storing our internal collection specific system documents 
   * (query_rewrites, web permissions, etc). If not specified, the 
   * default solr index stage is used.
   */
  public static final String SOLR_SYSTEM_STAGE = "solr-system";


  /**
   * Name of the default Solr dynamic fields mapping stage, which provides no customization
   */
  public static final String DEFAULT_DYN_MAPPING_STAGE = "dyn-mapping-default";

  /**
   * Param name used to indicate the pipelineId to pull secrets from
   */
  public static final String SECRET_SOURCE_PIPELINE_ID = "secretSourcePipelineId";

  /**
   * Param name used to indicate the stageId to pull secrets from
   */
  public static final String SECRET_SOURCE_STAGE_ID = "secretSourceStageId";

  /**
   * The system index and query pipelines share the id "_system".
   */
  public static final String SYSTEM_INDEX_PIPELINE = "_system";
  public static final String SYSTEM_QUERY_PIPELINE = "_system";
}
