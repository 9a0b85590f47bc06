package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the aggregate functions. It keeps the spec and the aggregation type and offers helpers
 * that read from or write to either the accumulator ("result") or the event, chosen by a flag:
 * false picks the first argument, true the second (when the picked one is null, the other is
 * used). By default values are read from the event, and written to the event only for mapper
 * functions; the spec parameters "inputFromEvent" and "outputToEvent" override this.
 *
 * Intermediate state (counters, summaries...) is kept per function in a map stored in one hidden
 * field of the accumulator, keyed by stat name; finishCombine implementations read it and remove
 * it with clearStats.
 */
public abstract class AggregationFunctionBase extends AggregationFunction {
  private static final long serialVersionUID = 1L;

  protected static final Logger LOG = LoggerFactory.getLogger(AggregationFunctionBase.class);

  public static final String PARAM_INPUT_FROM_EVENT = "inputFromEvent";
  public static final String PARAM_OUTPUT_TO_EVENT = "outputToEvent";
  public static final String EVENT_TARGET_PREFIX = "event:";

  protected final FunctionSpec spec;
  protected final AggregationType aggregationType;
  protected final List<String> sourceFields;
  protected final String targetField;
  /** Key of this function's main stat in its stats map. */
  protected final String targetStatField;
  /** Keys of the item count and total length stats of functions that collect values. */
  protected final String targetCounterField;
  protected final String targetLenField;
  /** Hidden field that holds this function's stats map. */
  protected final String statsField;
  protected boolean inputFromEvent;
  protected boolean outputToEvent;
  protected boolean associative = true;
  /** Time that time-dependent functions (e.g. decay) measure event age against. */
  protected long referenceTime;

  protected AggregationFunctionBase(FunctionSpec spec, AggregationType aggregationType) {
    this.spec = spec;
    this.aggregationType = aggregationType;
    this.sourceFields = spec.sourceFields;
    // a target "event:field" names a field of the event, e.g. a value that later functions read
    boolean targetOnEvent = spec.targetField != null && spec.targetField.startsWith(EVENT_TARGET_PREFIX);
    this.targetField = targetOnEvent ? spec.targetField.substring(EVENT_TARGET_PREFIX.length()) : spec.targetField;
    this.statsField = "_stats_" + Integer.toHexString(spec.hashCode());
    this.targetStatField = targetField != null ? targetField : spec.type;
    this.targetCounterField = "_" + targetStatField + "_cnt_";
    this.targetLenField = "_" + targetStatField + "_len_";
    this.inputFromEvent = getBooleanParam(PARAM_INPUT_FROM_EVENT, true);
    this.outputToEvent = getBooleanParam(PARAM_OUTPUT_TO_EVENT, spec.mapper || targetOnEvent);
    this.referenceTime = aggregationType != null
        ? aggregationType.getReferenceTime(System.currentTimeMillis()) : System.currentTimeMillis();
  }

  public FunctionSpec getSpec() {
    return spec;
  }

  @Override
  public Aggregatable map(Aggregatable event) {
    return merge(null, event);
  }

  /**
   * Passes the input through unchanged: the event for mappers, the accumulator otherwise.
   */
  @Override
  public Aggregatable merge(Aggregatable accumulator, Aggregatable event) {
    return spec.mapper ? event : accumulator;
  }

  @Override
  public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
    return accumulator1;
  }

  @Override
  public Aggregatable finishCombine(Aggregatable result) {
    return result;
  }

  @Override
  public boolean isMapper() {
    return spec.mapper;
  }

  @Override
  public boolean isAssociative() {
    return associative;
  }

  // ---- picking the side ----

  protected static Aggregatable pick(Aggregatable first, Aggregatable second, boolean useSecond) {
    Aggregatable picked = useSecond ? second : first;
    return picked != null ? picked : (useSecond ? first : second);
  }

  // ---- parameters: the spec's own first, then the aggregation type's ----

  protected Object getParam(String name) {
    Object value = spec.params.get(name);
    if (value == null && aggregationType != null && aggregationType.paramMap != null) {
      value = aggregationType.paramMap.get(name);
    }
    return value;
  }

  protected Number getNumericParam(String name) {
    return getNumericParam(name, null);
  }

  protected Number getNumericParam(String name, Number defaultValue) {
    Object value = getParam(name);
    if (value instanceof Number) {
      return (Number) value;
    }
    if (value != null) {
      try {
        return Double.valueOf(value.toString().trim());
      } catch (NumberFormatException e) {
        LOG.warn("Parameter {} of {} is not a number: {}", name, spec.type, value);
      }
    }
    return defaultValue;
  }

  protected String getStringParam(String name) {
    return getStringParam(name, null);
  }

  protected String getStringParam(String name, String defaultValue) {
    Object value = getParam(name);
    return value != null ? value.toString() : defaultValue;
  }

  protected Boolean getBooleanParam(String name) {
    return getBooleanParam(name, null);
  }

  protected Boolean getBooleanParam(String name, Boolean defaultValue) {
    Object value = getParam(name);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    return value != null ? Boolean.valueOf(value.toString().trim()) : defaultValue;
  }

  // ---- field access ----

  protected Object getFirstFieldValue(Aggregatable result, Aggregatable event, String field, boolean fromEvent) {
    Aggregatable from = pick(result, event, fromEvent);
    return from == null || field == null ? null : from.getFirstFieldValue(field);
  }

  protected Aggregatable setField(Aggregatable result, Aggregatable event, String field, Object value) {
    return setField(result, event, field, value, outputToEvent);
  }

  protected Aggregatable setField(Aggregatable result, Aggregatable event, String field, Object value, boolean toEvent) {
    Aggregatable to = pick(result, event, toEvent);
    return to == null ? null : to.setField(field, value);
  }

  protected Aggregatable addField(Aggregatable result, Aggregatable event, String field, Object value) {
    return addField(result, event, field, value, outputToEvent);
  }

  protected Aggregatable addField(Aggregatable result, Aggregatable event, String field, Object value, boolean toEvent) {
    Aggregatable to = pick(result, event, toEvent);
    return to == null ? null : to.addField(field, value);
  }

  protected Aggregatable removeField(Aggregatable result, Aggregatable event, String field) {
    Aggregatable to = pick(result, event, outputToEvent);
    return to == null ? null : to.removeFields(field);
  }

  /** Appends the values of a field to the given list. */
  protected List<Object> getFieldValues(Aggregatable from, String field, List<Object> values) {
    if (from != null && field != null) {
      List<Object> found = from.getFieldValues(field);
      if (found != null) {
        for (Object value : found) {
          if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
          } else if (value != null) {
            values.add(value);
          }
        }
      }
    }
    return values;
  }

  /** Values of all source fields. */
  protected List<Object> getValues(Aggregatable result, Aggregatable event) {
    return getValues(result, event, inputFromEvent);
  }

  protected List<Object> getValues(Aggregatable result, Aggregatable event, boolean fromEvent) {
    Aggregatable from = pick(result, event, fromEvent);
    List<Object> values = new ArrayList<>();
    for (String field : sourceFields) {
      getFieldValues(from, field, values);
    }
    return values;
  }

  /** Numeric values of all source fields; numeric strings are parsed, other values skipped. */
  protected List<Number> getNumericValues(Aggregatable result, Aggregatable event) {
    return getNumericValues(result, event, inputFromEvent);
  }

  protected List<Number> getNumericValues(Aggregatable result, Aggregatable event, boolean fromEvent) {
    List<Number> res = new ArrayList<>();
    for (Object value : getValues(result, event, fromEvent)) {
      Number n = toNumber(value);
      if (n != null) {
        res.add(n);
      }
    }
    return res;
  }

  protected static Number toNumber(Object value) {
    if (value instanceof Number) {
      return (Number) value;
    }
    if (value instanceof Boolean) {
      return ((Boolean) value) ? 1 : 0;
    }
    if (value != null) {
      try {
        return Double.valueOf(value.toString().trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /** String forms of the values of all source fields. */
  protected List<String> getStringValues(Aggregatable result, Aggregatable event) {
    return getStringValues(result, event, inputFromEvent);
  }

  protected List<String> getStringValues(Aggregatable result, Aggregatable event, boolean fromEvent) {
    List<String> res = new ArrayList<>();
    for (Object value : getValues(result, event, fromEvent)) {
      res.add(value.toString());
    }
    return res;
  }

  // ---- stats ----

  /**
   * This function's stats map on the picked side, created when missing (null only when both sides
   * are null).
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> getStatsMap(Aggregatable result, Aggregatable event, boolean onEvent) {
    Aggregatable on = pick(result, event, onEvent);
    if (on == null) {
      return null;
    }
    Object stats = on.getFirstFieldValue(statsField);
    if (!(stats instanceof Map)) {
      stats = new LinkedHashMap<String, Object>();
      on.setField(statsField, stats);
    }
    return (Map<String, Object>) stats;
  }

  protected Object getStatsValue(Aggregatable result, Aggregatable event, String name) {
    return getStatsValue(result, event, name, outputToEvent);
  }

  protected Object getStatsValue(Aggregatable result, Aggregatable event, String name, boolean onEvent) {
    Map<String, Object> stats = getStatsMap(result, event, onEvent);
    return stats == null ? null : stats.get(name);
  }

  protected void setStatsValue(Aggregatable result, Aggregatable event, String name, Object value) {
    setStatsValue(result, event, name, value, outputToEvent);
  }

  protected void setStatsValue(Aggregatable result, Aggregatable event, String name, Object value, boolean onEvent) {
    Map<String, Object> stats = getStatsMap(result, event, onEvent);
    if (stats != null) {
      stats.put(name, value);
    }
  }

  protected void clearStats(Aggregatable result, Aggregatable event) {
    clearStats(result, event, outputToEvent);
  }

  /** Removes this function's stats field from the picked side. */
  protected void clearStats(Aggregatable result, Aggregatable event, boolean onEvent) {
    Aggregatable on = pick(result, event, onEvent);
    if (on != null) {
      on.removeFields(statsField);
    }
  }

  // ---- scripting ----

  /**
   * A variable name that scripts accept for a field name: characters other than letters, digits
   * and '_' become '_', and a leading digit gets a '_' prefix. "count.i" gives "count_i".
   */
  protected static String safeVarName(String name) {
    StringBuilder sb = new StringBuilder(name.length() + 1);
    if (name.isEmpty() || Character.isDigit(name.charAt(0))) {
      sb.append('_');
    }
    for (char c : name.toCharArray()) {
      sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
    }
    return sb.toString();
  }

  /** A script context with empty engine and global bindings. */
  protected ScriptContext newScriptContext() {
    ScriptContext context = new SimpleScriptContext();
    context.setBindings(new SimpleBindings(), ScriptContext.ENGINE_SCOPE);
    context.setBindings(new SimpleBindings(), ScriptContext.GLOBAL_SCOPE);
    return context;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + spec + "]";
  }
}
