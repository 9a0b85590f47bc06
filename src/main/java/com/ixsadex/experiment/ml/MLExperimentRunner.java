/*
 * Plugs into the ExperimentRunner lifecycle without behaviour of its own. init and doRecompute
 * defer to the base class, doGetVariant answers null for any id, and doUpdate discards every
 * update it receives.
 */
package com.ixsadex.experiment.ml;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.Experiment;
import com.ixsadex.apollo.common.models.ExperimentVariantState;
import com.ixsadex.experiment.ExperimentRunner;
import com.ixsadex.experiment.ExperimentStateStore;

import java.util.List;
import java.util.Map;

public class MLExperimentRunner extends ExperimentRunner {
  @Inject
  public MLExperimentRunner(ExperimentStateStore experimentStateStore) {
    super(experimentStateStore);
  }

  @Override
  protected void init(Experiment experiment) throws Exception {
    super.init(experiment);
  }

  @Override
  protected ExperimentVariantState doGetVariant(String id) throws Exception {
    // The result is null whatever id is passed, so callers get no variant state from this runner.
    return null;
  }

  @Override
  protected void doUpdate(String variant, Map<String, Object> value) throws Exception {

  }

  @Override
  protected void doRecompute(List<String> variants) throws Exception {
    super.doRecompute(variants);
  }
}
