package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.CompositeFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory of aggregate functions.
 */
@AutoBindSingleton
@Singleton
public class AggregationFunctionFactory {
  private static final Logger LOG = LoggerFactory.getLogger(AggregationFunctionFactory.class);

  /**
   * Maps each function type name to the builder for it. A later builder that declares the same
   * type replaces the earlier one. In the constructor, the order in which the injected set is
   * iterated decides which builder wins.
   */
  final Map<String,AggregationFunctionBuilder> builderMap = new HashMap<>();

  @Inject
  public AggregationFunctionFactory(Set<AggregationFunctionBuilder> builders) {
    for (AggregationFunctionBuilder fb : builders) {
      for (String t : fb.getFunctionTypes()) {
        builderMap.put(t, fb);
        LOG.debug("Adding FunctionBuilder for type '{}'", t);
      }
    }
    LOG.info("Initialized {}", this);
  }

  /**
   * Register a builder that can build functions of given type(s).
   * @param fb function builder.
   */
  public void registerBuilder(AggregationFunctionBuilder fb) {
    for (String t : fb.getFunctionTypes()) {
      // Existing types are overwritten without warning, so a builder registered here takes over
      // any type it declares.
      builderMap.put(t, fb);
      LOG.debug("Adding FunctionBuilder for type '{}'", t);
    }    
  }

  /**
   * Get supported function types.
   * @return set of supported function type names / codes / ids.
   */
  public Set<String> getSupportedFunctions() {
    // Read-only view backed by the map, so types registered later also appear in it.
    return Collections.unmodifiableSet(builderMap.keySet());
  }

  /**
   * Build a single function based on provided spec and context.
   * @param spec function spec. Cannot be null and it must specify a known function type.
   * @param aggregationType aggregation type. Function may need it to enrich its context.
   * @return function instance.
   * @throws Exception when {@link com.ixsadex.apollo.aggregation.FunctionSpec#type} is unknown, or the caller provides wrong parameters.
   */
  public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
    if (spec == null) {
      throw new Exception("Function spec cannot be null.");
    }
    // Checked on its own so the message tells a missing type apart from an unknown one.
    if (spec.type == null) {
      throw new Exception("Function spec type cannot be null.");
    }
    AggregationFunctionBuilder fb = builderMap.get(spec.type);
    if (fb == null) {
      throw new Exception("Function type '" + spec.type + "' not supported, spec: " + spec);
    }
    return fb.buildFunction(spec, aggregationType);
  }

  /**
   * Configure aggregate functions of said aggregation type and return them bundled in a composite function.
   * Functions that fail to build are skipped.
   */
  public CompositeFunction buildCompositeFunction(AggregationType aggregationType) {
    List<AggregationFunction>functions = new ArrayList<>();
    // A spec that fails to build is logged and dropped. The composite may then hold fewer
    // functions than there are aggregates, or none at all.
    for (FunctionSpec spec : aggregationType.aggregates) {
      try {
        AggregationFunction function = buildFunction(spec, aggregationType);
        functions.add(function);
      } catch (Exception e) {
        LOG.warn("Exception creating an aggregation function, skipping.", e);
      }
    }
    return new CompositeFunction(functions, aggregationType);
  }
}
