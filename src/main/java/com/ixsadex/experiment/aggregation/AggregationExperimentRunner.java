/*
 * Runs an experiment whose variants are measured by server-side aggregations of signals.
 * readConfig records, per variant id, a collection, an aggregation and an optional reference time,
 * using experiment-level values when the variant gives none. doStart fetches the aggregator and
 * signal-indexing clients. doUpdate writes each update as an event into the variant's collection,
 * and runRecompute asks the aggregator to run that variant's aggregation. doUpdate and
 * runRecompute read the maps filled by readConfig and the clients set by doStart, so both of those
 * must run first.
 */
package com.ixsadex.experiment.aggregation;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SignalAggregatorClientResource;
import com.ixsadex.apollo.client.resources.SignalClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.models.ExperimentVariant;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.experiment.ExperimentStateStore;
import com.ixsadex.experiment.spark.SparkExperimentRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Experiment runner where the variants are represented as certain
 * aggregations of signals.
 */
public class AggregationExperimentRunner extends SparkExperimentRunner {

  private static final Logger LOG = LoggerFactory.getLogger(AggregationExperimentRunner.class);

  public static final String NAME = "aggregation";
  /**
   * Each key is read from the experiment's additional properties as a default and from each
   * variant's additional properties as an override.
   */
  public static final String COLLECTION = "collection";
  public static final String AGGREGATION = "aggregation";
  public static final String REFERENCE_TIME = "referenceTime";


  /**
   * Keyed by variant id. referenceTimes holds entries only where a reference time was configured,
   * so lookups for other variants return null.
   */
  protected final Map<String, String> collections = new HashMap<>();
  protected final Map<String, String> aggregations = new HashMap<>();
  protected final Map<String, String> referenceTimes = new HashMap<>();


  protected final ClientComponent clientComponent;
  protected final ExecutorComponent executorComponent;
  protected ObjectMapper mapper;
  protected SignalAggregatorClientResource aggregatorClientResource;
  private SignalClientResource signalClientResource;
  protected int lastSelected = 0;
  protected boolean predefinedAggregations;
  protected int recomputeCounter = 0;

  @Inject
  public AggregationExperimentRunner(ExperimentStateStore experimentStateStore,
                                     ObjectMapper mapper,
                                     ClientComponent clientComponent,
                                     ExecutorComponent executorComponent) {
    super(experimentStateStore, mapper, clientComponent, executorComponent);
    this.clientComponent = clientComponent;
    this.executorComponent = executorComponent;
    this.mapper = mapper;
    this.predefinedAggregations = true;
    // Runs after super, so this value replaces whatever the parent constructor left in
    // defaultOecField.
    defaultOecField = "/summaryStats/weight_d/mean";
  }

  @Override
  protected void readConfig(ExperimentVariant ev) throws Exception {
    // Read the EV variant config
    String defaultAggregation = (String)experiment.getAdditionalProperties().get(AGGREGATION);
    // The casts throw ClassCastException if a property is present but not a String.
    String defaultCollection = (String)experiment.getAdditionalProperties().get(COLLECTION);
    String defaultReferenceTime = (String)experiment.getAdditionalProperties().get(REFERENCE_TIME);
    String collection = (String)ev.getAdditionalProperties().get(COLLECTION);
    // The variant's own value wins over the experiment default. For example, a variant without a
    // collection in an experiment whose collection is "c1" gets "c1". If neither level has one, an
    // IllegalArgumentException names the variant.
    if (collection == null) {
      collection = defaultCollection;
    }
    if (collection == null) {
      throw new IllegalArgumentException("Missing '" + COLLECTION + "' parameter for variant " + ev.getId());
    }
    collections.put(ev.getId(), collection);
    String aggregation = (String)ev.getAdditionalProperties().get(AGGREGATION);
    if (aggregation == null) {
      aggregation = defaultAggregation;
    }
    if (aggregation == null) {
      throw new IllegalArgumentException("Missing '" + AGGREGATION + "' parameter for variant " + ev.getId());
    }
    aggregations.put(ev.getId(), aggregation);

    String referenceTime = (String)ev.getAdditionalProperties().get(REFERENCE_TIME);
    if (referenceTime == null) {
      referenceTime = defaultReferenceTime;
    }
    // Unlike collection and aggregation, a missing reference time is allowed; the variant is
    // simply left out of referenceTimes.
    if (referenceTime != null) {
      referenceTimes.put(ev.getId(), referenceTime);
    }
  }

  @Override
  protected synchronized void doStart() throws Exception {
    // The null checks let doStart run repeatedly and only look up clients still missing. For
    // example, if the aggregator was found but the indexing service was not, a retry only retries
    // the second lookup.
    if (aggregatorClientResource == null) {
      Optional<SignalAggregatorClientResource> maybeResource = clientComponent.getResourceClient(SignalAggregatorClientResource.class);
      if (!maybeResource.isPresent()) {
        throw new Exception("Signal aggregator service not available.");
      }
      aggregatorClientResource = maybeResource.get();
    }
    if (signalClientResource == null) {
      Optional<SignalClientResource> maybeResource = clientComponent.getResourceClient(SignalClientResource.class);
      if (!maybeResource.isPresent()) {
        throw new Exception("Signal indexing service not available.");
      }
      signalClientResource = maybeResource.get();
    }
  }

  @Override
  protected void doUpdate(String variant, Map<String, Object> value) throws Exception {
    Event ev;
    try {
      // The event has no id, the current time and type "experiment". A RESTError from construction
      // is wrapped so callers see a plain Exception.
      ev = new Event(null, System.currentTimeMillis(), "experiment", value);
    } catch (RESTError re) {
      throw new Exception("Unable to process experiment update", re);
    }

    // An unknown variant is rejected before anything is written to a collection.
    if (!currentValues.containsKey(variant)) {
      throw new Exception("Unknown variant for experiment " + experiment.getId() + "/" + variant);
    }
    // update parameters to record the experiment's effects
    ev.params.put("experiment_id", experiment.getId());
    // These params tag the stored signal so that aggregations can tell which experiment and
    // variant produced it.
    ev.params.put("experiment_variant", variant);
    String collection = collections.get(variant);
    try {
      // The event is sent as a one-element list to the collection configured for this variant.
      signalClientResource.createSignals(collection, null, false, false, Collections.singletonList(ev));
    } catch (RESTError re) {
      throw new Exception("Unable to process experiment update", re);
    }
  }

  @Override
  protected void runRecompute(SparkExperimentRunner.RecomputeResult res) {
    try {
      // The reference time may be null when none was configured.
      res.status = aggregatorClientResource.execDefinedAggregation(
              collections.get(res.id),
              aggregations.get(res.id),
              referenceTimes.get(res.id),
              null,
              "true",
              null);
    } catch (Exception | RESTError error) {
      // A multi-catch requires that neither type is a subclass of the other, so RESTError is not
      // an Exception. Both kinds of failure are stored in res.error instead of being thrown, and
      // the caller reads them from res.
      res.error = error;
    }
  }
}
