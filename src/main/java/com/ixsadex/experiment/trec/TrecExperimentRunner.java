/*
 * Plugs a runner named "trec" into the experiment framework by passing the injected state store to
 * the ExperimentRunner superclass. Its start, stop, reset, clear, update and recompute hooks do
 * nothing, and its variant and state lookups return null.
 */
package com.ixsadex.experiment.trec;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.ExperimentState;
import com.ixsadex.apollo.common.models.ExperimentVariantState;
import com.ixsadex.experiment.ExperimentRunner;
import com.ixsadex.experiment.ExperimentStateStore;

import java.util.List;
import java.util.Map;

public class TrecExperimentRunner extends ExperimentRunner {
  public static final String NAME = "trec";

  @Inject
  public TrecExperimentRunner(ExperimentStateStore experimentStateStore) {
    super(experimentStateStore);
  }

  @Override
  protected void doStart() throws Exception {

  }

  @Override
  protected void doStop() throws Exception {

  }

  @Override
  protected void doReset() throws Exception {

  }

  @Override
  protected void doClear() throws Exception {

  }

  @Override
  protected ExperimentVariantState doGetVariant(String id) throws Exception {
    // Returns null for every id, whatever the store holds, so callers get no variant state.
    return null;
  }

  @Override
  protected void doUpdate(String variant, Map<String, Object> value) throws Exception {

  }

  @Override
  protected void doRecompute(List<String> variants) throws Exception {

  }

  @Override
  public ExperimentState getCurrentState() throws Exception {
    // No state object is built here, so callers get null.
    return null;
  }
}
