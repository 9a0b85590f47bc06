/*
 * Declares the fields every datasource config has, as schema annotations on private fields, and
 * leaves the connector's own settings to the subclass through getProperties. The schema is built
 * from the title, description, required flag and display hints these annotations carry.
 */
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.models.DataSourceConstants;

/**
 * The datasource config of a connector whose schema is generated from annotations: the fields
 * every datasource has (id, connector, type, pipeline, parser, description and the read-only
 * category and type description) and the connector's own {@link #getProperties()}.
 */
public abstract class BaseConfig {

  /**
   * The datasource id is required and must be at least MIN_LENGTH_FOR_ID characters long.
   */
  @Annotations.SchemaProperty(name = "id", title = DataSourceConstants.TITLE_FOR_DATASOURCE_ID,
      description = DataSourceConstants.DESCRIPTION_FOR_DATASOURCE_ID, required = true)
  @Annotations.StringProperty(minLength = DataSourceConstants.MIN_LENGTH_FOR_ID)
  private String id;

  /**
   * Required but marked hidden, as is type below; each has its own minimum length.
   */
  @Annotations.SchemaProperty(name = "connector", title = DataSourceConstants.TITLE_FOR_CONNECTOR_TYPE,
      description = DataSourceConstants.DESCRIPTION_FOR_CONNECTOR_TYPE, required = true, hints = {"hidden"})
  @Annotations.StringProperty(minLength = DataSourceConstants.MIN_LENGTH_FOR_CONNECTOR_TYPE)
  private String connector;

  @Annotations.SchemaProperty(name = "type", title = DataSourceConstants.TITLE_FOR_DS_TYPE,
      description = DataSourceConstants.DESC_FOR_DS_TYPE, required = true, hints = {"hidden"})
  @Annotations.StringProperty(minLength = DataSourceConstants.MIN_LENGTH_FOR_DS_TYPE)
  private String type;

  /**
   * The pipeline is required and not hidden, and has a minimum length like the id.
   */
  @Annotations.SchemaProperty(name = "pipeline", title = DataSourceConstants.TITLE_FOR_PIPELINE_ID,
      description = DataSourceConstants.DESC_FOR_PIPELINE_ID, required = true)
  @Annotations.StringProperty(minLength = DataSourceConstants.MIN_LENGTH_FOR_PIPELINE_ID)
  private String pipeline;

  /**
   * Optional; when unset, the schema offers DEF_FOR_PARSER_CONFIG_ID as its default.
   */
  @Annotations.SchemaProperty(name = "parserId", title = DataSourceConstants.TITLE_FOR_PARSER_CONFIG_ID,
      description = DataSourceConstants.DESC_FOR_PARSER_CONFIG_ID, defaultValue = DataSourceConstants.DEF_FOR_PARSER_CONFIG_ID)
  private String parserId;

  @Annotations.SchemaProperty(name = "description", title = DataSourceConstants.TITLE_FOR_DS_DESC,
      description = DataSourceConstants.DESC_FOR_DS_DESC)
  private String description;

  /**
   * Category and type description are hidden and read-only and have no required flag, so a config
   * may leave them out.
   */
  @Annotations.SchemaProperty(name = "category", title = DataSourceConstants.TITLE_FOR_CATEGORY, hints = {"hidden", "readonly"})
  private String category;

  @Annotations.SchemaProperty(name = "type_description", title = DataSourceConstants.TITLE_FOR_TYPE_DESC, hints = {"hidden", "readonly"})
  private String typeDescription;

  public abstract BaseProps getProperties();
}
