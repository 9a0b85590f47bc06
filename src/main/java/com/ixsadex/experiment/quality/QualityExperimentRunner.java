/*
 * Runs quality comparisons between each variant and a control as Spark jobs, reusing the recompute
 * and result-handling flow of SparkExperimentRunner. init first lets the parent read OEC paths and
 * call readConfig for each variant, then takes the first variant as control and reads n and the
 * name, item and rank field names from experiment properties. The overridden readConfig collects
 * each variant's input and optional output data sources in place of job configs. runRecompute
 * builds one QualityJobConfig per variant from these maps and starts it as an ad hoc job.
 */
package com.ixsadex.experiment.quality;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Experiment;
import com.ixsadex.apollo.common.models.ExperimentVariant;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.service.aggregation.QualityJobConfig;
import com.ixsadex.apollo.spark.SparkDataSource;
import com.ixsadex.experiment.ExperimentStateStore;
import com.ixsadex.experiment.spark.SparkExperimentRunner;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualityExperimentRunner extends SparkExperimentRunner {
  private static final Logger LOG = LoggerFactory.getLogger(QualityExperimentRunner.class);

  public static final String NAME = "quality";

  public static final int DEFAULT_N = 10;

  public static final String INPUT_PARAM = "input";
  public static final String OUTPUT_PARAM = "output";

  protected int n = DEFAULT_N;
  protected String nameField;
  protected String itemField;
  protected String rankField;
  protected String controlId;

  protected Map<String, SparkDataSource> inputs = new HashMap<>();
  protected Map<String, SparkDataSource> outputs = new HashMap<>();

  @Inject
  public QualityExperimentRunner(ExperimentStateStore experimentStateStore,
                                       ObjectMapper mapper, ClientComponent clientComponent,
                                       ExecutorComponent executorComponent) {
    super(experimentStateStore, mapper, clientComponent, executorComponent);
    // This replaces the parent's default before init reads it, so variants without oec_field read
    // summaryStats, then map, then mean from the job result.
    this.defaultOecField = "/summaryStats/map/mean";
  }

  @Override
  protected void init(Experiment experiment) throws Exception {
    super.init(experiment);
    // The first variant in the list is the control, and its input becomes input A in every job
    // built by runRecompute.
    controlId = experiment.getVariants().get(0).getId();
    Object o = experiment.getAdditionalProperties().get("n");
    if (o != null) {
      try {
        // Going through Double accepts values like 20 or "20.0" and truncates fractions, so 12.7
        // gives 12; a value that fails to parse leaves n unchanged, which is 10 on a fresh
        // instance.
        n = Double.valueOf(String.valueOf(o)).intValue();
      } catch (Exception e) {
        LOG.warn("Invalid value of N '" + o + "', using default N=" + DEFAULT_N);
      }
    }
    // A property that is not a String fails these casts; an absent one leaves the field null, and
    // null is then passed into QualityJobConfig.
    nameField = (String)experiment.getAdditionalProperties().get("nameField");
    itemField = (String)experiment.getAdditionalProperties().get("itemField");
    rankField = (String)experiment.getAdditionalProperties().get("rankField");
  }

  @Override
  protected void readConfig(ExperimentVariant ev) throws Exception {
    // Input is required for every variant, including the control, whose input is used by all jobs.
    Object o = ev.getAdditionalProperties().get(INPUT_PARAM);
    if (o == null) {
      throw new Exception("Variant " + ev.getId() + ": Missing '" + INPUT_PARAM + "' specification.");
    } else {
      try {
        // A conversion failure is rethrown with the variant id and raw value, which stops init at
        // the first bad variant.
        SparkDataSource ds = mapper.convertValue(o, SparkDataSource.class);
        inputs.put(ev.getId(), ds);
      } catch (Exception e) {
        throw new Exception("Variant " + ev.getId() + ": Invalid '" + INPUT_PARAM +
            "' specification '" + o + "'");
      }
    }

    o = ev.getAdditionalProperties().get(OUTPUT_PARAM);
    // Output is optional; a variant without it gets a null output in its job config.
    if (o != null) {
      try {
        SparkDataSource ds = mapper.convertValue(o, SparkDataSource.class);
        outputs.put(ev.getId(), ds);
      } catch (Exception e) {
        throw new Exception("Variant " + ev.getId() + ": Invalid '" + OUTPUT_PARAM +
            "' specification '" + o + "'");
      }
    }
  }


  @Override
  protected void runRecompute(RecomputeResult res) {
    ExperimentVariant ev = experiment.getVariant(res.id);
    SparkDataSource inputA = inputs.get(controlId);
    SparkDataSource inputB = null;
    // For the control inputB stays null, so its job gets only input A; every other variant pairs
    // the control's input with its own.
    if (!res.id.equals(controlId)) {
      inputB = inputs.get(res.id);
    }
    SparkDataSource output = outputs.get(res.id);
    QualityJobConfig jobConfig = new QualityJobConfig(
        "exp-" + experiment.getId() + "-recompute-" + res.id, inputA, inputB, output, nameField, itemField, rankField,
        null, null, n);
    LOG.info("-runRecompute " + jobConfig);
    try {
      // Any failure, including RESTError, is stored on res instead of thrown, so the parent's
      // callback marks the variant as errored.
      res.status = sparkClientResource.startUndefinedJob(true, jobConfig, null);
    } catch (Exception | RESTError error) {
      res.error = error;
    }
    LOG.info("-runRecompute result: " + res);
  }
}
