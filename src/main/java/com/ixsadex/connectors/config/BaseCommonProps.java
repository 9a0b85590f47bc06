/*
 * Provides the schema entries of three settings shared by connectors: commit_on_finish,
 * verify_access and initial_mapping. Each getter builds a new schema property from its title and
 * description constants and tags it with the "advanced" hint, so the settings appear with a
 * datasource's advanced options.
 */
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.models.DataSourceConstants;

/**
 * Schema of the properties most connectors share, for fields marked
 * {@code @SchemaPropertyRef(clazz = BaseCommonProps.class)}: the getter named after the field
 * gives its schema.
 */
public class BaseCommonProps extends Annotations.SchemaPropertyRefFactory {

  public Annotations.SchemaProperty getCommitOnFinish() {
    return Annotations.newSchemaProperty("commit_on_finish", DataSourceConstants.TITLE_FOR_COMMIT_ON_FINISH,
        DataSourceConstants.DESC_FOR_COMMIT_ON_FINISH, "true", "", false, new String[]{"advanced"});
  }

  public Annotations.SchemaProperty getVerifyAccess() {
    return Annotations.newSchemaProperty("verify_access", DataSourceConstants.TITLE_FOR_VERIFY_ACCESS,
        DataSourceConstants.DESC_FOR_VERIFY_ACCESS, "true", "", false, new String[]{"advanced"});
  }

  /**
   * Unlike the two flags above, this entry passes an empty string rather than "true".
   */
  public Annotations.SchemaProperty getInitialFieldMapping() {
    return Annotations.newSchemaProperty("initial_mapping", DataSourceConstants.TITLE_FOR_INITIAL_FIELD_MAPPING,
        DataSourceConstants.DESC_FOR_INITIAL_FIELD_MAPPING, "", "", false, new String[]{"advanced"});
  }
}
