/*
 * Shared base for the machine-learning query stages: holds the injected model component and
 * license manager. In init it copies the stage configuration into protected fields that the
 * subclass's process reads. When the configuration is marked skip, init returns early and these
 * fields keep their defaults of null and false.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.MLQueryStageConfig;
import com.ixsadex.spark.job.ml.MLComponent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MLQueryStageBase<C extends MLQueryStageConfig> extends QueryStage<C> {

  private static final Logger log = LoggerFactory.getLogger(MLQueryStageBase.class);
  protected static final String CONCAT_FIELD = "concatField";
  protected final MLComponent mlComponent;
  protected final LicenseManager licenseManager;

  protected String modelId;
  protected String queryFeatureField;
  protected String predictionField;
  protected String defaultValue;
  protected boolean storeInContext;
  protected boolean failOnError;

  @Inject
  public MLQueryStageBase(@Assisted StageAssistFactoryParams params,
                          MLComponent mlComponent,
                          LicenseManager licenseManager) {
    super(params);
    this.mlComponent = mlComponent;
    this.licenseManager = licenseManager;
  }

  @Override
  public void init() {
    if (getConfiguration().isSkip()) {
      return;
    }

    modelId = getConfiguration().getModelId();
    try {
      // Loads the model up front so a missing or unreadable model fails stage init instead of the
      // first query. Checked exceptions are wrapped in RuntimeException because init declares
      // none.
      mlComponent.getModel(modelId);
    } catch (Exception exc) {
      throw exc instanceof RuntimeException ? (RuntimeException)exc : new RuntimeException(exc);
    }

    queryFeatureField = getConfiguration().getQueryFeatureFieldName();
    predictionField = getConfiguration().getPredictionFieldName();
    defaultValue = getConfiguration().getDefaultValue();
    // Boolean.TRUE.equals maps an unset (null) option to false, here and for failOnError.
    storeInContext = Boolean.TRUE.equals(getConfiguration().getStoreInContext());
    failOnError = Boolean.TRUE.equals(getConfiguration().getFailOnError());
  }

  public abstract Class<C> getStageConfigClass();
}
