/*
 * Treats each experiment variant as an arm of a multi-armed bandit, with the arm index taken from
 * the variant's position in the experiment's variant list. init must run first: it builds the
 * id-to-index maps and chooses the algorithm and update strategy from the additional properties.
 * It writes the resolved defaults back into those properties and then seeds the arms from any
 * stored state. doGetVariant returns either a named variant or the arm the algorithm picks, and
 * doUpdate feeds parsed rewards into the algorithm. getCurrentState copies counts, values and
 * statistics into the shared currentValues entries before delegating to the parent.
 */
package com.ixsadex.experiment.bandits;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.Experiment;
import com.ixsadex.apollo.common.models.ExperimentState;
import com.ixsadex.apollo.common.models.ExperimentVariant;
import com.ixsadex.apollo.common.models.ExperimentVariantState;
import com.ixsadex.experiment.ExperimentRunner;
import com.ixsadex.experiment.ExperimentStateStore;
import com.ixsadex.experiment.bandits.algorithms.EpsilonGreedyAlgorithm;
import com.ixsadex.experiment.bandits.algorithms.SoftmaxAlgorithm;
import com.ixsadex.experiment.bandits.algorithms.Ucb1Algorithm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Experiment variants are modeled as multi-armed bandits, with implementations
 * of several simple algorithms.
 */
public class BanditsExperimentRunner extends ExperimentRunner {

  private static final Logger LOG = LoggerFactory.getLogger(BanditsExperimentRunner.class);

  public static final String NAME = "bandits";
  public static final String ALGORITHM = "algorithm";
  public static final String UPDATE_STRATEGY = "update_strategy";
  public static final String UPDATE_PARAM = "update_param";
  public static final String ALGO_PARAM = "algorithm_param";

  /** A map with ID-s and indexes */
  HashMap<String, Integer> namesMap;
  /** A list of names */
  String[] names;
  /** the algorithm */
  BanditAlgorithm algo;

  @Inject
  public BanditsExperimentRunner(ExperimentStateStore experimentStateStore) throws Exception {
    super(experimentStateStore);
  }

  @Override
  public void init(Experiment experiment) throws Exception {
    super.init(experiment);
    // translate names to indexes
    names = new String[experiment.getVariants().size()];
    // names[i] and namesMap are inverses, both following the iteration order of getVariants().
    namesMap = new HashMap<>();
    int i = 0;
    for (ExperimentVariant v : experiment.getVariants()) {
      namesMap.put(v.getId(), i);
      names[i] = v.getId();
      i++;
    }
    String algoType = (String)experiment.getAdditionalProperties().get(ALGORITHM);
    if (algoType == null) {
      algoType = "epsilonGreedy";
    }
    // The resolved algorithm name is written back so the experiment shows the effective setting.
    experiment.getAdditionalProperties().put(ALGORITHM, algoType);
    double param = 0.0;
    Object o = experiment.getAdditionalProperties().get(ALGO_PARAM);
    if (o != null) {
      try {
        // Going through String.valueOf accepts both numbers and numeric strings, such as 0.1 or
        // "0.1". On a parse failure, param stays 0.0.
        param = Double.valueOf(String.valueOf(o));
      } catch (Exception e) {
        LOG.warn("Invalid " + ALGO_PARAM + " value " + o + ", using default 0.0");
      }
    }
    experiment.getAdditionalProperties().put(ALGO_PARAM, param);
    // param only reaches epsilonGreedy and softmax; ucb1 takes none. An unknown name falls back to
    // Ucb1, but the property written back still holds the unknown name.
    switch (algoType) {
      case "epsilonGreedy":
        algo = new EpsilonGreedyAlgorithm(experiment.getVariants().size(), param);
        break;
      case "softmax":
        algo = new SoftmaxAlgorithm(experiment.getVariants().size(), param);
        break;
      case "ucb1":
        algo = new Ucb1Algorithm(experiment.getVariants().size());
        break;
      default:
        LOG.warn("Invalid algorithm specified, using 'ucb'.");
        algo = new Ucb1Algorithm(experiment.getVariants().size());
    }
    String updateType = (String)experiment.getAdditionalProperties().get(UPDATE_STRATEGY);
    if (updateType == null) {
      updateType = "average";
    }
    experiment.getAdditionalProperties().put(UPDATE_STRATEGY, updateType);
    switch (updateType) {
      case "average":
        algo.setUpdateStrategy(new AverageUpdateStrategy());
        break;
      case "alpha":
        // AlphaUpdateStrategy rejects values outside the open range (0, 1). For example,
        // update_param 1.0 makes init throw IllegalArgumentException.
        double alpha = 0.2;
        o = experiment.getAdditionalProperties().get(UPDATE_PARAM);
        if (o != null) {
          try {
            alpha = Double.valueOf(String.valueOf(o));
          } catch (Exception e) {
            LOG.warn("Invalid " + UPDATE_PARAM + " value " + o + ", using default 0.2");
          }
        }
        algo.setUpdateStrategy(new AlphaUpdateStrategy(alpha));
        experiment.getAdditionalProperties().put(UPDATE_PARAM, alpha);
        break;
      default:
        LOG.warn("Invalid " + UPDATE_STRATEGY + " specified, using 'average'.");
        algo.setUpdateStrategy(new AverageUpdateStrategy());
    }
    // initialize from supplied values
    initFromStoredValues();
  }

  private void initFromStoredValues() throws Exception {
    // Without stored state, every arm starts with count 0 and value 0.0.
    if (storedState == null) {
      return;
    }
    for (ExperimentVariantState v : storedState.getVariantStates()) {
      int idx = namesMap.get(v.getId());
      // XXX ignore if not found?
      algo.getCounts()[idx] = v.count;
      algo.getValues()[idx] = v.value;
      // The statistics get only one sample, equal to the stored value, whatever the stored count
      // is. For example, count 50 and value 0.3 leave a single data point of 0.3.
      algo.getStatistics()[idx].merge(v.value);
    }
    LOG.info("Initialized from " + storedState.getVariantStates().size() + " values in " + blobId);
  }

  @Override
  protected ExperimentVariantState doGetVariant(String id) throws Exception {
    int idx;
    // A null id lets the algorithm choose the arm. An explicit id bypasses selection, and an
    // unknown id throws.
    if (id != null) {
      Integer Idx = namesMap.get(id);
      if (Idx == null) {
        throw new IllegalArgumentException("Unknown variant id " + id);
      } else {
        idx = Idx.intValue();
      }
    } else {
      idx = algo.selectArm();
    }
    String name = names[idx];
    long count = algo.getCounts()[idx];
    double value = algo.getValues()[idx];
    // The shared entry in currentValues is refreshed. The caller gets a clone, so changes made by
    // the caller do not reach the runner's state.
    ExperimentVariantState ev = currentValues.get(name);
    // update the EV with the new counts and values
    ev.count = count;
    ev.value = value;
    // return a copy
    return (ExperimentVariantState) ev.clone();
  }

  @Override
  protected void doUpdate(String variant, Map<String, Object> value) throws Exception {
    Integer id = namesMap.get(variant);
    if (id == null) {
      throw new IllegalArgumentException("unknown variant id '" + variant + "' in this experiment: " + experiment);
    }
    // The reward comes from "value". For a collection, only the first element counts, so {"value":
    // [1.5, 2]} gives a reward of 1.5. A missing value or an empty collection is logged and
    // skipped.
    Object o = value.get("value");
    if (o == null) {
      LOG.warn("missing 'value' in " + value);
      return;
    }
    if (o instanceof Collection) {
      Collection col = (Collection)o;
      if (col.isEmpty()) {
        LOG.warn("empty list in 'value' in " + value);
        return;
      }
      // simply use the first item
      o = col.iterator().next();
    }
    // A value that does not parse as a double is dropped silently, and the arm's count is not
    // changed.
    try {
      double reward = Double.valueOf(String.valueOf(o));
      algo.update(id, reward);
    } catch (Exception e) {
      // ignore - no updates from broken values
      return;
    }
  }

  @Override
  protected void doReset() throws Exception {
    // Counts, values and statistics are reset, but the variant-to-index mapping stays.
    algo.reset();
  }

  @Override
  public ExperimentState getCurrentState() throws Exception {
    // update the values we have in currentValues
    long[] counts = algo.getCounts();
    double[] values = algo.getValues();
    // The refresh has to come before super.getCurrentState() so that the returned state reflects
    // the algorithm's latest counts, values and statistics.
    for (int i = 0; i < counts.length; i++) {
      ExperimentVariantState ev = currentValues.get(names[i]);
      ev.count = counts[i];
      ev.value = values[i];
      ev.statistics = algo.getStatistics()[i].getStatisticsValue();
    }
    return super.getCurrentState();
  }

}
