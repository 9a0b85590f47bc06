package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Injector;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.CompositeFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.util.ScriptEngineFactory;
import com.ixsadex.spark.job.SparkJobInjector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleScriptContext;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Serialized out to Spark executors. The script cache and script context are transient, so each
 * deserialized copy rebuilds them lazily on first use.
 */
public class EventAggregator implements Serializable {
  public static final Logger LOG = LoggerFactory.getLogger(EventAggregator.class);
  public static final String NAME = "simple";

  protected AggregationType aggregationType;
  protected String name;
  protected String jobId;
  protected String aggregationName;
  protected final long referenceTime;
  protected final long aggregationTime;
  protected Accumulator<Integer> inputCount;
  protected Accumulator<Integer> mapOutputCount;
  protected Accumulator<Integer> combineAccumulatorCount;
  protected Accumulator<Integer> combineMergeCount;
  protected Accumulator<Integer> combineCombineCount;
  protected Accumulator<Integer> finishInputCount;
  protected Accumulator<Integer> finishOutputCount;
  protected Accumulator<Integer> mapErrorCount;
  protected Accumulator<Integer> combineErrorCount;
  protected Accumulator<Integer> finishErrorCount;

  private CompositeFunction compositeFunction;
  protected SortSpec sortSpec;
  /**
   * Field initializers do not run on deserialization, so this is null on executors until
   * getCompiledScript recreates it.
   */
  private transient Map<String, Object> compiledScripts = new ConcurrentHashMap<>();
  private transient ScriptContext scriptContext;
  /**
   * Marks a script that is blank or failed to compile or run. ConcurrentHashMap rejects null
   * values, and the marker stops repeated recompiles.
   */
  private static final Object NULL_PLACEHOLDER = new Object();

  /**
   * The user snippet becomes the body of a function. The parameter order here must match
   * createScriptArgs, after the leading receiver argument.
   */
  protected static final String SCRIPT_TEMPLATE = "function(logger, ctx, result, event, groupingKey) {\n" +
      "// back-compat names:\n" +
      "var console = logger;\n" +
      "var _context = ctx;\n" +
      "// wrapped snippet starts here:\n" +
      "%s\n" +
      "}";

  /**
   * Creates an aggregator.
   *
   * @param name the name of this event aggregator
   * @param aggregationType the aggregation type configuration for this aggregator
   * @param sc SparkContext used for accumulators
   */
  public EventAggregator(String name, AggregationType aggregationType, JavaSparkContext sc) {
    this.aggregationType = (AggregationType) aggregationType.clone();
    // additionalFunctions() is called from this constructor, so a subclass override runs before
    // the subclass's own fields are initialized.
    this.aggregationType.aggregates.addAll(additionalFunctions());
    LOG.debug("Initializing aggregator " + name + " with aggrType " + this.aggregationType);
    this.name = name;
    // The name, sort and grouping fields are read from the argument, not from the copy that
    // carries the additional functions.
    this.aggregationName = AggregationType.getAggregationName(name, aggregationType);
    if (aggregationType.sort != null) {
      sortSpec = new SortSpec(aggregationType.groupingFields, aggregationType.sort);
    }
    // Defaults to the name plus the current time in Solr date format. setJobId can replace it.
    jobId = name + "-" + DateUtils.solrFormat(new Date());
    // init accumulators
    inputCount = sc.accumulator(0, "number of raw input docs");
    mapOutputCount = sc.accumulator(0, "number of map output docs");
    combineAccumulatorCount = sc.accumulator(0, "number of merge accumulators created");
    combineMergeCount = sc.accumulator(0, "number of merge operations");
    combineCombineCount = sc.accumulator(0, "number of combine operations");
    finishInputCount = sc.accumulator(0, "number of finish input docs");
    finishOutputCount = sc.accumulator(0, "number of finish output docs");
    mapErrorCount = sc.accumulator(0, "number of errors / discarded docs in map phase");
    combineErrorCount = sc.accumulator(0, "number of errors / discarded docs in combine phase");
    finishErrorCount = sc.accumulator(0, "number of errors / discarded docs in finish phase");

    long currentTime = -1;

    referenceTime = aggregationType.getReferenceTime(currentTime);
    aggregationTime = aggregationType.getAggregationTime(currentTime);

    LOG.debug("referenceTime=" + referenceTime);
    LOG.debug("aggregationTime=" + aggregationTime);
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public long getReferenceTime() {
    return referenceTime;
  }

  public long getAggregationTime() {
    return aggregationTime;
  }

  public Accumulator<Integer> getInputCount() {
    return inputCount;
  }

  public Accumulator<Integer> getMapOutputCount() {
    return mapOutputCount;
  }

  public Accumulator<Integer> getCombineAccumulatorCount() {
    return combineAccumulatorCount;
  }

  public Accumulator<Integer> getCombineMergeCount() {
    return combineMergeCount;
  }

  public Accumulator<Integer> getCombineCombineCount() {
    return combineCombineCount;
  }

  public Accumulator<Integer> getFinishInputCount() {
    return finishInputCount;
  }

  public Accumulator<Integer> getFinishOutputCount() {
    return finishOutputCount;
  }

  public Accumulator<Integer> getMapErrorCount() {
    return mapErrorCount;
  }

  public Accumulator<Integer> getCombineErrorCount() {
    return combineErrorCount;
  }

  public Accumulator<Integer> getFinishErrorCount() {
    return finishErrorCount;
  }

  protected FlatMapFunction<Aggregatable, Aggregatable> getMapFunction() {
    return new AggregatorMap(this);
  }

  protected PairFunction<Aggregatable, String, Aggregatable> getMapToPairFunction() {
    return new AggregatorMapToPair(this);
  }

  protected Function<Aggregatable, Aggregatable> getCreateFunction() {
    return new AggregatorCreate(this);
  }

  protected Function2<Aggregatable, Aggregatable, Aggregatable> getMergeFunction() {
    return new AggregatorMerge(this);
  }

  protected Function2<Aggregatable, Aggregatable, Aggregatable> getCombineFunction() {
    return new AggregatorCombine(this);
  }

  protected Function<Aggregatable, Iterable<Aggregatable>> getFinishFunction() {
    return new AggregatorFinish(this);
  }

  /**
   * A field is replaced only when the source has values for it. When the source has none, the
   * target's existing values are kept.
   */
  public void copyFields(Aggregatable target, Aggregatable source, Collection<String> fields) {
    for (String field : fields) {
      List<Object> values = source.getFieldValues(field);
      if (!values.isEmpty()) {
        target.removeFields(field);
        for (Object o : values) {
          target.addField(field, o);
        }
      }
    }
  }

  /**
   * Built once through the injector and then cached. toString calls this, so logging the
   * aggregator builds the function.
   */
  public synchronized CompositeFunction getCompositeFunction() {
    if (compositeFunction != null) {
      return compositeFunction;
    }

    Injector injector = SparkJobInjector.get();
    AggregationFunctionFactory factory = injector.getInstance(AggregationFunctionFactory.class);
    compositeFunction = factory.buildCompositeFunction(aggregationType);
    return compositeFunction;
  }

  /**
   * Returns null for a missing or blank script and for any compile or eval error. The caller
   * caches that null as disabled.
   */
  protected Object compileScript(String name) {
    String script = aggregationType.getStringParam(name);
    if (script == null || script.trim().isEmpty()) {
      return null;
    }
    ScriptEngine scriptEngine = ScriptEngineFactory.get();
    String wrapped = String.format(SCRIPT_TEMPLATE, script);
    CompiledScript compiled = null;
    try {
      compiled = ((Compilable) scriptEngine).compile(wrapped);
    } catch (Exception e) {
      LOG.warn("Error compiling " + name + " script, disabling", e);
      return null;
    }
    try {
      // Evaluating the wrapper yields the function object itself; the snippet does not run here.
      Object mirror = compiled.eval();
      return mirror;
    } catch (Exception e) {
      LOG.warn("Error compiling " + name + " script, disabling", e);
      return null;
    }
  }

  /**
   * A missing or disabled script is a no-op. A runtime error is logged and not rethrown, and the
   * script is then disabled for the rest of this instance's life in this JVM.
   */
  public void callScript(String name, Aggregatable result, Aggregatable event, String groupingKey) throws Exception {
    Object script = getCompiledScript(name);
    if (script == null) {
      return;
    }

    Object[] args = createScriptArgs(script, result, event, groupingKey);
    ScriptEngine scriptEngine = ScriptEngineFactory.get();
    try {
      ((Invocable) scriptEngine).invokeMethod(script, "call", args);
    } catch (Exception e) {
      LOG.warn("Error executing script " + name + ", disabling.", e);
      invalidateScript(name);
    }
  }

  /**
   * Index 0 is the receiver for "call". Indexes 1 to 5 fill logger, ctx, result, event and
   * groupingKey in the template's order.
   */
  private Object[] createScriptArgs(Object script, Aggregatable result, Aggregatable event, String groupingKey) {
    Object[] args = new Object[6];
    args[0] = script;
    args[1] = LOG;
    args[2] = getScriptContext();
    args[3] = result;
    args[4] = event;
    args[5] = groupingKey;
    return args;
  }

  protected synchronized Object getCompiledScript(String name) {
    if (compiledScripts == null) {
      compiledScripts = new ConcurrentHashMap<String, Object>();
    }
    if (compiledScripts.containsKey(name)) {
      Object c = compiledScripts.get(name);
      if (c == NULL_PLACEHOLDER) {
        return null;
      } else {
        return c;
      }
    }
    Object script = compileScript(name);
    if (script == null) {
      compiledScripts.put(name, NULL_PLACEHOLDER);
    } else {
      compiledScripts.put(name, script);
    }
    return script;
  }

  protected synchronized void invalidateScript(String name) {
    compiledScripts.put(name, NULL_PLACEHOLDER);
  }

  /**
   * One context is shared by every script call on this instance, so attributes a script sets
   * persist across events.
   */
  protected synchronized ScriptContext getScriptContext() {
    if (scriptContext == null) {
      scriptContext = new SimpleScriptContext();
      scriptContext.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("_context", scriptContext, ScriptContext.ENGINE_SCOPE);
    }
    return scriptContext;
  }


  /**
   * Perform the aggregation.
   *
   * @param input input signals as {@link Aggregatable} instances
   * @return JavaPairRDD of aggregated items with key-s corresponding to grouping keys.
   */
  public JavaPairRDD<String, Aggregatable> aggregate(JavaRDD<Aggregatable> input) {
    // The order is fixed: map, then key by group, then combine, then finish.
    input = input.flatMap(getMapFunction());
    JavaPairRDD<String, Aggregatable> resultRdd = mapToPair(input);
    resultRdd = combine(resultRdd);
    resultRdd = finish(resultRdd);
    return resultRdd;
  }

  /**
   * Perform aggregation using rollup definitions.
   *
   * @param input input signals that already have grouping_key_s field that is used to determine grouping key for rollup
   * @return JavaPairRDD of aggregated items with key-s corresponding to grouping keys.
   */
  public JavaPairRDD<String, Aggregatable> rollup(JavaRDD<Aggregatable> input) {
    // Rollup skips the map step. Records without grouping_key_s are dropped.
    JavaPairRDD<String, Aggregatable> resultRdd = input.flatMapToPair(new PairFlatMapFunction<Aggregatable, String, Aggregatable>() {
      @Override
      public Iterator<Tuple2<String, Aggregatable>> call(Aggregatable aggregatable) throws Exception {
        ArrayList<Tuple2<String, Aggregatable>> res = new ArrayList<>(1);
        Object key = aggregatable.getFirstFieldValue("grouping_key_s");
        if (key != null) {
          res.add(new Tuple2<String, Aggregatable>(String.valueOf(key), aggregatable));
        }
        return res.iterator();
      }
    });
    resultRdd = combine(resultRdd);
    resultRdd = finish(resultRdd);

    return resultRdd;
  }

  /**
   * Transform {@link Aggregatable}-s to pairs of grouping key and {@link Aggregatable}.
   *
   * @param input input signals
   * @return JavaPairRDD of pairs of grouping key and signals
   */
  public JavaPairRDD<String, Aggregatable> mapToPair(JavaRDD<Aggregatable> input) {
    return input.mapToPair(getMapToPairFunction());
  }

  /**
   * Create a grouping key from values of fields specified in {@link AggregationType#groupingFields}.
   * The grouping key consists of values of specified fields concatenated with comma (,) separator.
   *
   * @param aggregatable aggregatable item
   * @return string grouping key.
   */
  public String createGroupingKey(Aggregatable aggregatable) {
    // Fields are joined with a comma only after the key is non-empty. With fields [a, b]: (x, y)
    // gives "x,y", (x, null) gives "x,", (null, y) gives "y", and (null, null) gives null.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < aggregationType.groupingFields.size(); i++) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      Object v = aggregatable.getFirstFieldValue((aggregationType.groupingFields.get(i)));
      if (v != null) {
        sb.append(String.valueOf(v));
      }
    }
    if (sb.length() == 0) {
      return null;
    }
    return sb.toString();
  }

  /**
   * Combine events in each group into aggregated items.
   *
   * @param input input with pairs of grouping keys and events
   * @return data set of aggregated events identified by grouping keys.
   */
  public JavaPairRDD<String, Aggregatable> combine(JavaPairRDD<String, Aggregatable> input) {
    // combineByKey is used only with no sort and when every buildable function is a mapper or
    // associative. Otherwise each whole group is held in memory and folded in sorted order.
    if (sortSpec == null && isAssociative(aggregationType)) {
      // use efficient combineByKey
      return input.combineByKey(getCreateFunction(), getMergeFunction(), getCombineFunction());
    } else {
      // use more expensive groupByKey
      JavaPairRDD<String, Iterable<Aggregatable>> grouped = input.groupByKey();
      return grouped.flatMapValues(new Function<Iterable<Aggregatable>, Iterable<Aggregatable>>() {
        // init function state for reuse on each execution thread
        Function<Aggregatable, Aggregatable> createFunction = getCreateFunction();
        Function2<Aggregatable, Aggregatable, Aggregatable> mergeFunction = getMergeFunction();

        @Override
        public Iterable<Aggregatable> call(Iterable<Aggregatable> v1) throws Exception {
          List<Aggregatable> res = new ArrayList<>(1);
          Aggregatable accumulator = null;
          List<Aggregatable> list = new ArrayList<>(2);
          for (Aggregatable a : v1) {
            list.add(a);
          }
          SortingComparator comparator;
          if (sortSpec != null) {
            comparator = new SortingComparator(sortSpec);
          } else {
            // Without a sort spec, groups are still ordered by id, so the merge order is
            // deterministic.
            comparator = new SortingComparator(new SortSpec("id"));
          }
          Collections.sort(list, comparator);
          for (Aggregatable a : list) {
            if (accumulator == null) {
              accumulator = createFunction.call(a);
            } else {
              accumulator = mergeFunction.call(accumulator, a);
              // A null from merge discards the whole group. Later events are not merged.
              if (accumulator == null) { // discard
                break;
              }
            }
          }
          if (accumulator != null) {
            res.add(accumulator);
          }
          return res;
        }
      });
    }
  }

  /**
   * Perform optional post-processing on all aggregated items.
   *
   * @param input aggregated item
   * @return post-processed item
   */
  public JavaPairRDD<String, Aggregatable> finish(JavaPairRDD<String, Aggregatable> input) {
    return input.flatMapValues(getFinishFunction());
  }

  /**
   * Additional aggregation functions to use in computation.
   * If the implementation (eg. {@link #aggregate(JavaRDD)} method takes {@link AggregationType} from serializable context (eg. method closure),
   * it is necessary also to override {@link #additionalFunctions()} in order to ensure that extra functions are passed over to executors.
   *
   * Note: extra functions will be added to {@link AggregationType#aggregates} of the locally stored
   * configuration.
   * @return additional aggregation functions
   */
  protected List<FunctionSpec> additionalFunctions() {
    return Collections.emptyList();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "@" + hashCode() + "[" + "name=" + name + ", aggregationType=" + aggregationType + ", compositeFunction=" + getCompositeFunction() + "]";
  }

  /**
   * Checks if the aggregation may perform combinations by combining partial results (associative)
   * or may perform only mapping (mappers)
   * @param aggregationType The aggregation type
   * @return true if every function that could be built is a mapper or associative, false otherwise
   */
  private Boolean isAssociative(AggregationType aggregationType) {
    Injector injector = SparkJobInjector.get();
    AggregationFunctionFactory functionFactory = injector.getInstance(AggregationFunctionFactory.class);
    for (FunctionSpec spec : aggregationType.aggregates) {
      AggregationFunction f = null;
      try {
        f = functionFactory.buildFunction(spec, aggregationType);
      } catch (Exception e) {
        // A function that cannot be built does not block the combineByKey path.
        continue; // functions that fail to build are skipped
      }
      if (!f.isMapper() && !f.isAssociative()) return false;
    }
    return true;
  }

}
