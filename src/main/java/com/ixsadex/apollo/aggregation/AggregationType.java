/*
 * Defines one aggregation: which signals to select, how to group and aggregate them, and where and
 * how to write and roll up the results. Jackson (through the @JsonCreator constructor) and the
 * nested builder both end in the same constructor, which normalizes the input: blank SQL becomes
 * null, lists are copied into new lists, and defaults are filled for the output pipeline and the
 * type field. Free-form settings from the "params" map and the "parameters" list are merged into
 * one string map, which the typed getters read, the setters write and getParameters exposes again
 * as "parameters". clone and the builder both pass through the constructor, so the same
 * normalization always holds.
 */
package com.ixsadex.apollo.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.DefaultValue;

/**
 * Aggregation definition for a collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Schema(type = "aggregation-type", title = "The Aggregation information", description = "Provides details on how to create, run, update, delete an aggregation")
@Annotations.SchemaPropertyGroups({
    // These groups split the properties into the SQL-based fields and the older function-based
    // ones; the constructor does not enforce that only one group is used.
    @Annotations.SchemaPropertyGroup(label = "SQL Aggregation", properties = {"sql", "rollupSql"}),
    @Annotations.SchemaPropertyGroup(label = "Legacy Aggregation", properties = {"groupingFields", "signalTypes", "sort", "outputPipeline", "rollupPipeline", "rollupAggregator", "aggregator",
        "aggregates", "statsFields"})
})
public class AggregationType implements Serializable {

  // Keys for entries in paramMap rather than for dedicated fields.
  public static final String PARAM_CACHE_SIZE = "cacheSize";
  public static final String TIMESTAMP_FIELD = "timestampField";
  // Read with the caller's current time as the fallback by getReferenceTime and
  // getAggregationTime, and written by the matching setters.
  public static final String PARAM_REFERENCE_TIME = "referenceTime";
  public static final String PARAM_AGGREGATION_TIME = "aggregationTime";

  // static type
  protected final String type = "aggregation-type";

  @SchemaProperty(title = "Aggregation", description = "The unique id of the Aggregation definition.  If not set, then a UUID will be generated.", hints = {"hidden"})
  @StringProperty(minLength = 1)
  public String id;

  @SchemaProperty(title = "Time Range", description = "The time range to select signals on.", hints = {"advanced"})
  @StringProperty(minLength = 1)
  public String timeRange;

  @SchemaProperty(title = "Output Collection", description = "The collection to write the aggregates to on output."
      + " This property is required if the selected output / rollup pipeline requires it (the default pipeline does)."
      + " A special value of '-' disables the output.", hints = {"advanced"})
  @StringProperty(minLength = 1)
  public String outputCollection;

  @SchemaProperty(title = "Remove Source", description = "If true, the processed source signals will be removed"
      + " after aggregation. Default is false.", defaultValue = "false", hints = {"advanced"})
  public boolean sourceRemove;

  @SchemaProperty(title = "Aggregate New and Merge with Existing", description = "If checked, only aggregate new signals"
      + " created since the last time the job was successfully run. If there is a record of such previous run then this"
      + " overrides the starting time of time range set in 'timeRange' property." + " If unchecked, then all matching signals"
      + " are aggregated and any previously aggregated docs are deleted to avoid double counting.", defaultValue = "true", hints = {"advanced"})
  public boolean sourceCatchup;

  // The value passed to the constructor is ignored: this field is always set equal to
  // sourceCatchup.
  @SchemaProperty(title = "Rollup Output", description = "Roll-up current results with all previous results for this aggregation id, which are available in \"outputCollection\".",
      defaultValue = "true", hints = {"hidden"})
  public boolean outputRollup;

  @SchemaProperty(title = "SQL", description = "Use SQL to perform the aggregation. You do not need"
      + " to include a time range filter in the WHERE clause as it gets applied automatically before"
      + " executing the SQL statement.", hints = {"lengthy", "code/sql"})
  @StringProperty(minLength = 1)
  public String sql;

  @SchemaProperty(title = "Rollup SQL", description = "Use SQL to perform a rollup of"
      + " previously aggregated docs. If left blank, the aggregation framework will supply"
      + " a default SQL query to rollup aggregated metrics.", hints = {"lengthy", "code/sql", "advanced"})
  @StringProperty(minLength = 1)
  public String rollupSql;

  @SchemaProperty(title = "Grouping Fields", description = "The fields to group on")
  public List<String> groupingFields;

  @SchemaProperty(title = "Type Field", description = "Name of the signal type field; defaults to 'type'", hints = {"advanced"})
  public String typeFieldName;

  @SchemaProperty(title = "Signal Types", description = "The signal types. If not set then any signal type is selected")
  public List<String> signalTypes;

  @SchemaProperty(title = "Query", description = "The query to select the desired input documents.", defaultValue = "*:*", hints = {"advanced"})
  @StringProperty(minLength = 1)
  public String selectQuery;

  @SchemaProperty(title = "Sort Criteria", description = "The criteria to sort on within a group. If not set then"
      + " sort order is by id, ascending.", hints = {"advanced"})
  @StringProperty(minLength = 1)
  public String sort;

  @SchemaProperty(title = "Output Pipeline", description = "What pipeline to use to process the output."
      + " If not set then '_system' pipeline will be used.", defaultValue = "_system", hints = {"advanced"})
  @StringProperty(minLength = 1)
  public String outputPipeline;

  @SchemaProperty(title = "Rollup Pipeline", description = "Pipeline to use for processing results of roll-up."
      + " This is by default the same indexing pipeline used for processing the aggregation results.", hints = {"advanced"})
  @StringProperty(minLength = 1)
  public String rollupPipeline;

  @SchemaProperty(title = "Rollup Aggregator", description = "The aggregator to use when rolling up."
      + " If not set then the same aggregator will be used for roll-up.", hints = {"advanced"})
  @StringProperty(minLength = 1)
  public String rollupAggregator;

  @SchemaProperty(title = "Aggregator", description = "Aggregator implementation to use."
      + " This is either one of the symbolic names (simple, click, em) or a fully-qualified class name of a class extending"
      + " EventAggregator. If not set then 'simple' is used.", hints = {"advanced"})
  @StringProperty(minLength = 1)
  public String aggregator;

  @SchemaProperty(title = "Aggregates", description = "List of functions defining how to aggregate events with results. Not supported for SQL aggregations.", hints = {"advanced"})
  public List<FunctionSpec> aggregates;

  @SchemaProperty(title = "Stats fields", description = "List of numeric fields in results for which to compute overall statistics. Not supported for SQL aggregations.", hints = {"advanced"})
  public List<String> statsFields;

  // Every free-form setting is stored here as a string; it is excluded from JSON directly and
  // appears instead as the "parameters" list built by getParameters.
  @JsonIgnore
  public Map<String, String> paramMap;

  /**
   * The aggregation type used to define the behavior of an aggregation.
   *
   * @param id               unique aggregation id, or null to generate a UUID
   * @param sql              SQL statement to perform the aggregation
   * @param rollupSql        SQL statement to perform a rollup of previously aggregated docs.
   * @param groupingFields   The fields to group on
   * @param signalTypes      The signal types. If not set then any signal type is selected
   * @param selectQuery      The query to select the desired input documents.
   * @param sort             The criteria to sort on within a group. If not set then sort order is by id, ascending.
   * @param timeRange        The time range to select signals on.
   * @param outputPipeline   What pipeline to use to process the output. If not set then '_system' pipeline will be used.
   * @param outputCollection The collection to write the aggregates to on output.
   * @param aggregator       Aggregator implementation to use, either a symbolic name (e.g. "click") or a class name.
   * @param sourceRemove     whether to remove processed source signals.
   * @param outputRollup     ignored; roll-up is enabled whenever <code>sourceCatchup</code> is set.
   * @param aggregates       List of functions defining how to aggregate events with results. Not supported for SQL aggregations.
   * @param statsFields      List of numeric fields in results for which to compute overall statistics. Not supported for
   *                         SQL aggregations.
   * @param params           generic JSON map with other aggregation parameters (e.g. start / aggregate / finish scripts,
   *                         cache size, etc).
   * @param parameters       generic parameter list which overrides duplicates in "params" map
   */
  @JsonCreator
  public AggregationType(@JsonProperty("id") String id, @JsonProperty("sql") String sql, @JsonProperty("rollupSql") String rollupSql,
                         @JsonProperty("groupingFields") List<String> groupingFields, @JsonProperty("signalTypes") List<String> signalTypes,
                         @JsonProperty("selectQuery") String selectQuery, @JsonProperty("sort") String sort,
                         @JsonProperty("timeRange") String timeRange, @JsonProperty("outputPipeline") String outputPipeline,
                         @JsonProperty("outputCollection") String outputCollection, @JsonProperty("rollupPipeline") String rollupPipeline, @JsonProperty("rollupAggregator") String rollupAggregator,
                         @JsonProperty("aggregator") String aggregator, @JsonProperty("sourceRemove") @DefaultValue(value = "false") boolean sourceRemove,
                         @JsonProperty("sourceCatchup") @DefaultValue(value = "true") boolean sourceCatchup, @JsonProperty("outputRollup") @DefaultValue(value = "true") boolean outputRollup,
                         @JsonProperty("aggregates") List<FunctionSpec> aggregates, @JsonProperty("statsFields") List<String> statsFields, @JsonProperty("params") Map<String, Object> params,
                         @JsonProperty("parameters") List<KeyValue> parameters, @JsonProperty("typeFieldName") String typeFieldName) {

    this.id = id;
    // Whitespace-only SQL such as "   " becomes null, so later checks treat "sql != null" as
    // meaning a real statement is present.
    if (sql != null) {
      String tmp = sql.trim();
      this.sql = tmp.isEmpty() ? null : tmp;
    } else {
      this.sql = null;
    }
    if (rollupSql != null) {
      String tmp = rollupSql.trim();
      this.rollupSql = tmp.isEmpty() ? null : tmp;
    } else {
      this.rollupSql = null;
    }
    // A null list becomes an empty list, and a non-null one is copied, so later changes to the
    // caller's list do not reach this object; getAggregationName relies on groupingFields being
    // non-null.
    this.groupingFields = new LinkedList<>();
    if (null != groupingFields) {
      this.groupingFields.addAll(groupingFields);
    }
    this.signalTypes = new LinkedList<>();
    if (null != signalTypes) {
      this.signalTypes.addAll(signalTypes);
    }
    this.selectQuery = selectQuery;
    this.sort = sort;
    this.timeRange = timeRange;
    this.outputPipeline = outputPipeline;
    this.outputCollection = outputCollection;
    this.aggregator = aggregator;
    this.sourceRemove = sourceRemove;
    this.rollupPipeline = rollupPipeline;
    // This depends on this.sql having been normalized above: any non-blank SQL forces the rollup
    // aggregator to "SQL" whatever value was passed in.
    this.rollupAggregator = (this.sql != null) ? "SQL" : rollupAggregator;
    this.sourceCatchup = sourceCatchup;
    this.outputRollup = this.sourceCatchup; // always roll-up if there may be previous results
    // "params" is merged first and "parameters" second, so on a duplicate key the list wins; for
    // example params {cacheSize: 100} with parameters [cacheSize=200] leaves "200". Map values are
    // turned into strings with toString.
    paramMap = new HashMap<>();
    if (params != null) {
      paramMap.putAll(toStringMap(params));
    }
    if (parameters != null) {
      paramMap.putAll(KeyValue.toMap(parameters));
    }
    this.aggregates = new LinkedList<>();
    if (null != aggregates) {
      this.aggregates.addAll(aggregates);
    }
    this.statsFields = new LinkedList<>();
    if (null != statsFields) {
      this.statsFields.addAll(statsFields);
    }
    // A missing output pipeline becomes "_system", so readers of outputPipeline never see null
    // after construction.
    if (this.outputPipeline == null) {
      this.outputPipeline = "_system";
    }
    // The name is trimmed, and null or blank falls back to "type"; for example "  kind " becomes
    // "kind".
    this.typeFieldName = (typeFieldName == null || typeFieldName.trim().isEmpty()) ? "type" : typeFieldName.trim();
  }

  public Number getNumericParam(String name) {
    return getNumericParam(name, null);
  }

  // A missing entry, a blank string or text that does not parse as a double all return
  // defaultValue; a parsed value comes back as a Double, so "1500" gives 1500.0.
  public Number getNumericParam(String name, Number defaultValue) {
    Object o = paramMap.get(name);
    if (o == null) {
      return defaultValue;
    }
    if (o instanceof Number) {
      return (Number) o;
    }
    String s = String.valueOf(o);
    if (s.trim().isEmpty()) {
      return defaultValue;
    }
    try {
      return Double.parseDouble(s);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public String getStringParam(String name) {
    return getStringParam(name, null);
  }

  // Any present value is returned as text; only a missing key yields defaultValue.
  public String getStringParam(String name, String defaultValue) {
    Object o = paramMap.get(name);
    if (o == null) {
      return defaultValue;
    }
    return String.valueOf(o);
  }

  public Boolean getBooleanParam(String name) {
    return getBooleanParam(name, null);
  }

  // Only a missing key yields defaultValue; any present value other than "true" in any letter
  // case, such as "yes" or "1", yields false.
  public Boolean getBooleanParam(String name, Boolean defaultValue) {
    Object o = paramMap.get(name);
    if (o == null) {
      return defaultValue;
    }
    return Boolean.parseBoolean(String.valueOf(o));
  }

  @JsonIgnore
  public long getReferenceTime(long currentTime) {
    return getNumericParam(PARAM_REFERENCE_TIME, currentTime).longValue();
  }

  @JsonIgnore
  public long getAggregationTime(long currentTime) {
    return getNumericParam(PARAM_AGGREGATION_TIME, currentTime).longValue();
  }

  @JsonIgnore
  public void setReferenceTime(long time) {
    setParameter(PARAM_REFERENCE_TIME, Long.toString(time));
  }

  @JsonIgnore
  public void setAggregationTime(long time) {
    setParameter(PARAM_AGGREGATION_TIME, Long.toString(time));
  }

  @Override
  public Object clone() {
    AggregationType clone = new AggregationType(id, sql, rollupSql, groupingFields, signalTypes, selectQuery, sort, timeRange, outputPipeline, outputCollection, rollupPipeline, rollupAggregator,
        aggregator, sourceRemove, sourceCatchup, outputRollup, aggregates, statsFields, null, KeyValue.toKeyValues(paramMap), typeFieldName);
    return clone;
  }

  protected static Map<String, String> toStringMap(@JsonProperty("params") Map<String, Object> params) {
    // Guava returns a view that converts each value on access; the caller copies it at once with
    // putAll, so the copy does not change if the source map changes later.
    return Maps.transformValues(params, new Function<Object, String>() {
      @Override
      public
      @Nullable
      String apply(Object input) {
        return input.toString();
      }
    });
  }

  /**
   * Get the value of a generic parameter. May return null.
   *
   * @param key name of the parameter.
   */
  @JsonIgnore
  public String getParameter(String key) {
    return paramMap.get(key);
  }

  /**
   * Set a generic parameter value. The previous value is returned.
   *
   * @param key   name of the parameter
   * @param value value of the parameter
   */
  @JsonIgnore
  public Object setParameter(String key, String value) {
    // The return value is the previous string for the key, or null if there was none.
    return paramMap.put(key, value);
  }

  @SchemaProperty(title = "Parameters", name = "parameters", description = "Other aggregation parameters (e.g. start / aggregate / finish scripts, cache size, etc).", hints = {"advanced"})
  @JsonProperty("parameters")
  public List<KeyValue> getParameters() {
    return KeyValue.toKeyValues(paramMap);
  }

  @JsonIgnore
  public Map<String, String> getParamMap() {
    return paramMap;
  }

  public static AggregationTypeBuilder builder() {
    return new AggregationTypeBuilder();
  }

  @Override
  public String toString() {
    return "AggregationType [id=" + id + ", sql=" + sql + ", rollupSql=" + rollupSql + ", groupingFields=" + groupingFields + ", signalTypes=" + signalTypes + ", selectQuery="
        + selectQuery + ", sort=" + sort + ", timeRange=" + timeRange + ", outputPipeline=" + outputPipeline + ", rollupPipeline=" + rollupPipeline + ", rollupAggregator=" + rollupAggregator
        + ", outputCollection=" + outputCollection + ", aggregator=" + aggregator + ", sourceRemove=" + sourceRemove + ", sourceCatchup=" + sourceCatchup + ", outputRollup=" + outputRollup
        + ", aggregates=" + aggregates + ", statsFields=" + statsFields + ", params=" + paramMap + "]";
  }

  // Builds a label from the aggregator name and grouping fields joined by '-': "click" with
  // [doc_id, query] gives "click@doc_id_s-query_s", no grouping fields give "simple@_any_", and a
  // null definition gives "?". The field names are replaced only when aggregatorName is exactly
  // "click".
  public static String getAggregationName(String aggregatorName, AggregationType a) {
    if (a == null) {
      return "?";
    }
    StringBuilder sb = new StringBuilder(aggregatorName + "@");
    if (a.groupingFields.isEmpty()) {
      sb.append("_any_");
    }
    for (int i = 0; i < a.groupingFields.size(); i++) {
      if (i > 0) {
        sb.append('-');
      }
      String gf = a.groupingFields.get(i);
      if ("click".equals(aggregatorName)) {
        // special treatment for click aggregation, use the string-typed variant of these fields
        if ("doc_id".equals(gf)) {
          gf = "doc_id_s";
        } else if ("query".equals(gf)) {
          gf = "query_s";
        } else if ("filters".equals(gf)) {
          gf = "filters_s";
        }
      }
      sb.append(gf);
    }
    return sb.toString();

  }

  /**
   * Builder for creating an AggregationType.
   */
  public static class AggregationTypeBuilder {
    private String id;
    private String sql;
    private String rollupSql;
    private List<String> groupingFields = new ArrayList<>(2);
    private List<String> signalTypes = new ArrayList<>(1);
    private String selectQuery;
    private String sort;
    private String timeRange;
    private String outputPipeline;
    private String outputCollection;
    private String rollupPipeline;
    private String rollupAggregator;
    private String aggregator;
    /**
     * These starting values match the schema defaults: no source removal, catch-up on, roll-up on.
     */
    private boolean sourceRemove = false;
    private boolean sourceCatchup = true;
    private boolean outputRollup = true;
    private List<FunctionSpec> aggregates = new ArrayList<>(1);
    private List<String> statsFields = new ArrayList<>(1);
    private List<KeyValue> params = new ArrayList<>(1);
    private String typeFieldName;

    public AggregationTypeBuilder setId(String id) {
      this.id = id;
      return this;
    }

    public AggregationTypeBuilder setSql(String sql) {
      this.sql = sql;
      return this;
    }

    public AggregationTypeBuilder setRollupSql(String sql) {
      this.rollupSql = sql;
      return this;
    }

    /**
     * Appends rather than replaces, so calling it twice keeps the fields from both calls; a null
     * list changes nothing.
     */
    public AggregationTypeBuilder setGroupingFields(List<String> groupingFields) {
      if (groupingFields != null) {
        this.groupingFields.addAll(groupingFields);
      }
      return this;
    }

    public AggregationTypeBuilder addGroupingField(String groupingField) {
      if (groupingField != null) {
        this.groupingFields.add(groupingField);
      }
      return this;
    }

    public AggregationTypeBuilder setSignalTypes(List<String> signalTypes) {
      if (signalTypes != null) {
        this.signalTypes.addAll(signalTypes);
      }
      return this;
    }

    public AggregationTypeBuilder addSignalType(String eventType) {
      if (eventType != null) {
        this.signalTypes.add(eventType);
      }
      return this;
    }

    public AggregationTypeBuilder setSelectQuery(String selectQuery) {
      this.selectQuery = selectQuery;
      return this;
    }

    public AggregationTypeBuilder setTypeFieldName(String typeFieldName) {
      this.typeFieldName = typeFieldName;
      return this;
    }

    public AggregationTypeBuilder setSort(String sort) {
      this.sort = sort;
      return this;
    }

    public AggregationTypeBuilder setTimeRange(String timeRange) {
      this.timeRange = timeRange;
      return this;
    }

    public AggregationTypeBuilder setOutputPipeline(String outputPipeline) {
      this.outputPipeline = outputPipeline;
      return this;
    }

    public AggregationTypeBuilder setOutputCollection(String outputCollection) {
      this.outputCollection = outputCollection;
      return this;
    }

    public AggregationTypeBuilder setRollupPipeline(String rollupPipeline) {
      this.rollupPipeline = rollupPipeline;
      return this;
    }

    public AggregationTypeBuilder setRollupAggregator(String rollupAggregator) {
      this.rollupAggregator = rollupAggregator;
      return this;
    }

    public AggregationTypeBuilder setAggregator(String aggregator) {
      this.aggregator = aggregator;
      return this;
    }

    public AggregationTypeBuilder setSourceRemove(boolean sourceRemove) {
      this.sourceRemove = sourceRemove;
      return this;
    }

    public AggregationTypeBuilder setSourceCatchup(boolean sourceCatchup) {
      this.sourceCatchup = sourceCatchup;
      return this;
    }

    public AggregationTypeBuilder setOutputRollup(boolean outputRollup) {
      this.outputRollup = outputRollup;
      return this;
    }

    public AggregationTypeBuilder setAggregates(List<FunctionSpec> aggregates) {
      this.aggregates.clear();
      if (aggregates != null) {
        this.aggregates.addAll(aggregates);
      }
      return this;
    }

    public AggregationTypeBuilder addAggregate(FunctionSpec aggregate) {
      if (aggregate != null) {
        this.aggregates.add(aggregate);
      }
      return this;
    }

    public AggregationTypeBuilder setStatsFields(List<String> statsFields) {
      this.statsFields.clear();
      if (statsFields != null) {
        this.statsFields.addAll(statsFields);
      }
      return this;
    }

    public AggregationTypeBuilder setParams(List<KeyValue> params) {
      this.params.clear();
      if (params != null) {
        this.params.addAll(params);
      }
      return this;
    }

    /**
     * Replaces any earlier parameters with the entries of the map, converted to a key-value list;
     * a null map leaves the list empty.
     */
    public AggregationTypeBuilder setParams(Map<String, String> params) {
      this.params.clear();
      if (params != null) {
        this.params.addAll(KeyValue.toKeyValues(params));
      }
      return this;
    }

    /**
     * A null key is skipped, but a null value is kept; a repeated key adds a second entry rather
     * than replacing the first.
     */
    public AggregationTypeBuilder addParam(String key, String value) {
      if (key != null) {
        this.params.add(new KeyValue(key, value));
      }
      return this;
    }

    /**
     * The builder's params go in as the "parameters" list with a null map, so the constructor's
     * merge applies. The outputRollup passed here is replaced by sourceCatchup. The constructor
     * copies every list, so later builder calls do not change an object that has already been
     * built.
     */
    public AggregationType build() {
      return new AggregationType(id, sql, rollupSql, groupingFields, signalTypes, selectQuery, sort, timeRange, outputPipeline, outputCollection, rollupPipeline, rollupAggregator, aggregator,
          sourceRemove, sourceCatchup, outputRollup, aggregates, statsFields, null, params, typeFieldName);
    }
  }
}
