/*
 * Holds the settings for a Spark SQL aggregation job that is built from a SQL template with
 * placeholders, and is read from JSON through the Jackson creator constructor. The constructor
 * checks and normalizes the input. It defaults the output collection and checks that the SQL names
 * the source table. When no parameters are supplied, it adds an entry with a null value for each
 * placeholder found in the SQL. toAggregatorJobConfig then binds parameter values into the SQL and
 * rollup SQL through bindParametersOnSql and packs everything into an AggregatorJobConfig, so
 * every parameter must have a value by the time it is called.
 */
package com.ixsadex.apollo.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DefaultValue;

@Annotations.Schema(
    type = SQLTemplateJobConfig.TYPE,
    title = "Parameterized SQL Aggregation",
    description = "A SQL aggregation job where users provide parameters to be injected into a built-in SQL template at runtime."
)
@JsonTypeName(SQLTemplateJobConfig.TYPE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SQLTemplateJobConfig extends SparkJobConfig {

  /**
   * A braced placeholder name may hold letters, digits, underscore, dot and hyphen, so ${a.b-c} is
   * one name. The name ends at the closing brace, whatever character follows it.
   */
  protected static final Pattern parameterInSql = Pattern.compile("\\$\\{([\\w\\.\\-]+)\\}");
  /**
   * Matches the bare form $name, where the name must be followed by end of input, whitespace, a
   * quote or a word boundary. Group 1 is the name. It cannot match at the dollar of ${name},
   * because a brace is not in the name class.
   */
  protected static final Pattern altParameterInSql = Pattern.compile("\\$([\\w\\.\\-]+)+($|\\s|'|\"|\\b)");

  /**
   * These keys are shared by the JSON property annotations, the schema annotations and the creator
   * parameters, so renaming one changes the JSON field name in every place at once.
   */
  public static final String SELECT_QUERY = "selectQuery";
  public static final String INPUT_COLLECTION = "inputCollection";
  public static final String OUTPUT_COLLECTION = "outputCollection";
  public static final String TIME_RANGE = "timeRange";
  public static final String PARAMETERS = "parameters";
  public static final String SQL = "sql";
  public static final String ROLLUP_SQL = "rollupSql";
  public static final String SOURCE_REMOVE = "sourceRemove";
  public static final String SOURCE_CATCHUP = "sourceCatchup";
  public static final String OUTPUT_ROLLUP = "outputRollup";
  public static final String REFERENCE_TIME = "referenceTime";
  public static final String HIDDEN_PARAMETERS = "hiddenParameters";
  public static final String SKIP_CHECK_ENABLED = "skipCheckEnabled";
  public static final String NOTES = "notes";
  public static final String READ_OPTIONS = "readOptions";

  /**
   * Used both as the schema type and as the Jackson subtype name, so it must stay the same as the
   * value stored in existing serialized configs.
   */
  public static final String TYPE = "sql_template";

  /**
   * Runs both placeholder patterns over the template and collects group 1 from every match into a
   * TreeSet, so the names come back sorted and without duplicates. For example, "FROM
   * ${inputCollection} WHERE type = '$signalType'" yields {inputCollection, signalType}.
   */
  public static final Set<String> getParametersInSql(String sqlTemplate) {
    Set<String> params = new TreeSet<>();
    for (Pattern regex : new Pattern[]{parameterInSql, altParameterInSql}) {
      Matcher varMatcher = regex.matcher(sqlTemplate);
      while (varMatcher.find()) {
        String g = varMatcher.group(1);
        if (!g.isEmpty()) {
          params.add(g);
        }
      }
    }
    return params;
  }

  /**
   * Required, and the constructor reads it without a null check. Values starting with "catalog:"
   * turn off the table-name check on the SQL and force an explicit output collection.
   */
  @Annotations.SchemaProperty(
      name = INPUT_COLLECTION,
      title = "Source Collection",
      description = "Collection containing documents to be aggregated.",
      required = true)
  @JsonProperty(INPUT_COLLECTION)
  public final String inputCollection;

  /**
   * Trimmed when given; when missing or blank it takes the exact value of inputCollection.
   */
  @Annotations.SchemaProperty(
      name = OUTPUT_COLLECTION,
      title = "Output Collection",
      description = "The collection to write the aggregates to on output. " +
          "Defaults to the input collection if not specified.")
  @JsonProperty(OUTPUT_COLLECTION)
  public final String outputCollection;

  @Annotations.SchemaProperty(
      name = NOTES,
      title = "Notes",
      description = "A short description about this job.",
      hints = {"lengthy"})
  @JsonProperty(NOTES)
  public final String notes;

  /**
   * Values bound into the SQL. Entries added by setupParametersForUserInput have null values and
   * make binding fail until the values are filled in.
   */
  @Annotations.SchemaProperty(
      name = PARAMETERS,
      title = "SQL Parameters",
      description = "Parameters bound on the SQL template at runtime.")
  @JsonProperty(PARAMETERS)
  public final List<KeyValue> parameters = new LinkedList<>();

  /**
   * A blank or missing value is stored as null, and toAggregatorJobConfig then leaves it off the
   * builder.
   */
  @Annotations.SchemaProperty(
      name = SELECT_QUERY,
      title = "Query",
      description = "The query to select the desired signals. If not set then '*:*' will be used, or equivalent.",
      defaultValue = "*:*",
      hints = {"advanced"})
  @JsonProperty(SELECT_QUERY)
  public String selectQuery;

  /**
   * Stored as given, without trimming, and passed straight to the builder.
   */
  @Annotations.SchemaProperty(
      name = TIME_RANGE,
      title = "Time Range",
      description = "The time range to select signals on.",
      hints = {"advanced"})
  @Annotations.StringProperty(minLength = 1)
  @JsonProperty(TIME_RANGE)
  public final String timeRange;

  /**
   * Also decides outputRollup in the constructor.
   */
  @Annotations.SchemaProperty(
      name = SOURCE_CATCHUP,
      title = "Aggregate New and Merge with Existing",
      description = "If checked, only aggregate new signals created since the last time the job was successfully run. " +
          "If there is a record of such previous run then this overrides the starting time of time range set in '" +
          TIME_RANGE + "' property. " +
          "If unchecked, then all matching signals are aggregated and any previously aggregated docs are deleted to avoid double counting.",
      defaultValue = "true",
      hints = { "advanced" })
  @JsonProperty(SOURCE_CATCHUP)
  public final boolean sourceCatchup;

  /**
   * Non-null and trimmed after construction. Runs of whitespace are collapsed only when the config
   * is converted, not here.
   */
  @Annotations.SchemaProperty(
      name = SQL,
      title = "SQL",
      description = "Use SQL to perform the aggregation. " +
          "You do not need to include a time range filter in the WHERE clause as it gets applied automatically before executing the SQL statement.",
      hints = {"advanced", "code/sql"})
  @Annotations.StringProperty(minLength = 1)
  @JsonProperty(SQL)
  public final String sql;

  /**
   * Stored as null when blank. When present, it is bound with the same parameters as sql.
   */
  @Annotations.SchemaProperty(
      name = ROLLUP_SQL,
      title = "Rollup SQL",
      description = "Use SQL to perform a rollup of previously aggregated docs. " +
          "If left blank, the aggregation framework will supply a default SQL query to rollup aggregated metrics.",
      hints = {"advanced", "code/sql"})
  @Annotations.StringProperty(minLength = 1)
  @JsonProperty(ROLLUP_SQL)
  public String rollupSql;

  @Annotations.SchemaProperty(
      name = SOURCE_REMOVE,
      title = "Remove Source",
      description = "If true, the processed source signals will be removed after aggregation. Default is false.",
      defaultValue = "false",
      hints = {"hidden"})
  @JsonProperty(SOURCE_REMOVE)
  public final boolean sourceRemove;

  @Annotations.SchemaProperty(
      name = OUTPUT_ROLLUP,
      title = "Rollup Output",
      description = "Roll-up current results with all previous results for this aggregation id, which are available in \"" +
          OUTPUT_COLLECTION + "\".",
      defaultValue = "true",
      hints = {"hidden"})
  @JsonProperty(OUTPUT_ROLLUP)
  public final boolean outputRollup;

  /**
   * When null, toAggregatorJobConfig uses the current time at the moment of conversion.
   */
  @Annotations.SchemaProperty(
      name = REFERENCE_TIME,
      title = "Reference Time",
      description = "Timestamp to use for computing decays and to determine the value of NOW.",
      hints = {"hidden"})
  @JsonProperty(REFERENCE_TIME)
  public final Date referenceTime;

  /**
   * Joined with parameters during binding, but an entry whose key already appears in parameters is
   * ignored there.
   */
  @Annotations.SchemaProperty(
      name = HIDDEN_PARAMETERS,
      title = "Hidden Parameters",
      description = "Additional settings used to tune the underlying aggregation job.",
      hints = {"hidden"})
  @JsonProperty(HIDDEN_PARAMETERS)
  public final List<KeyValue> hiddenParameters = new LinkedList<>();

  /**
   * Not used in SQL binding; passed unchanged to AggregatorJobConfig.
   */
  @Annotations.SchemaProperty(
      name = READ_OPTIONS,
      title = "Read Options",
      description = "Additional configuration settings to fine-tune how input records are read for this aggregation.",
      hints = { "advanced" },
      group = "advanced")
  @JsonProperty(READ_OPTIONS)
  public final List<KeyValue> readOptions = new LinkedList<>();

  @Annotations.SchemaProperty(
      name = SKIP_CHECK_ENABLED,
      title = "Job Skip Check Enabled?",
      description = "If the catch-up flag is enabled and this field is checked, the job framework will execute a fast Solr query " +
          "to determine if this run can be skipped.",
      defaultValue = "true",
      hints = { "advanced" })
  @Annotations.BooleanProperty(defaultValue = true)
  @JsonProperty(SKIP_CHECK_ENABLED)
  public final boolean skipCheckEnabled;


  /**
   * Steps run in a set order: the output collection is settled first, then the SQL is checked,
   * then the fields are assigned. As a result, a catalog input with no output collection fails on
   * that check even when the SQL is also missing.
   */
  @JsonCreator
  public SQLTemplateJobConfig(
      @JsonProperty("id") String id,
      @JsonProperty(INPUT_COLLECTION) String inputCollection,
      @JsonProperty(OUTPUT_COLLECTION) String outputCollection,
      @JsonProperty(SQL) String sql,
      @JsonProperty(ROLLUP_SQL) String rollupSql,
      @JsonProperty(PARAMETERS) List<KeyValue> parameters,
      @JsonProperty(SELECT_QUERY) String selectQuery,
      @JsonProperty(TIME_RANGE) String timeRange,
      @JsonProperty(SOURCE_REMOVE) @DefaultValue("false") boolean sourceRemove,
      @JsonProperty(SOURCE_CATCHUP) @DefaultValue("true") boolean sourceCatchup,
      @JsonProperty(OUTPUT_ROLLUP) @DefaultValue("true") boolean outputRollup,
      @JsonProperty(REFERENCE_TIME) Date referenceTime,
      @JsonProperty(HIDDEN_PARAMETERS) List<KeyValue> hiddenParameters,
      @JsonProperty(SKIP_CHECK_ENABLED) @DefaultValue("true") boolean skipCheckEnabled,
      @JsonProperty(NOTES) String notes,
      @JsonProperty(READ_OPTIONS) List<KeyValue> readOptions
        )
  {
    super(id);
    this.inputCollection = inputCollection;
    // An output given as only whitespace counts as not given.
    if (outputCollection != null && !outputCollection.trim().isEmpty()) {
      this.outputCollection = outputCollection.trim();
    } else {
      if (inputCollection.startsWith("catalog:"))
        throw new IllegalArgumentException("Must specify an output collection when using catalog assets as input!");

      this.outputCollection = inputCollection;
    }

    // Null or blank SQL skips every assignment below and ends in the exception in the else branch.
    if (sql != null && !sql.trim().isEmpty()) {
      // Catalog inputs skip the table check, because their SQL is not expected to name the
      // collection.
      if (!inputCollection.startsWith("catalog:")) {
        // check that the SQL includes a table reference that matches the input collection name
        String tableName = SignalConstants.collectionToTableName(inputCollection);
        // Plain substring checks on the untrimmed SQL. The raw collection name, the derived table
        // name, or either placeholder form for inputCollection satisfies the check.
        if (!sql.contains(inputCollection) && !sql.contains(tableName) &&
            !sql.contains("${inputCollection}") && !sql.contains("$inputCollection")) {
          throw new IllegalArgumentException("Expected table name " + tableName + " not found in SQL: " + sql);
        }
      }

      this.sql = sql.trim();
      // Blank rollup SQL becomes null, which toAggregatorJobConfig reads as "no rollup SQL".
      this.rollupSql = (rollupSql != null && !rollupSql.trim().isEmpty()) ? rollupSql.trim() : null;
      this.timeRange = timeRange;
      this.selectQuery = (selectQuery != null && !selectQuery.trim().isEmpty()) ? selectQuery.trim() : null;
      this.referenceTime = referenceTime;
      this.sourceRemove = sourceRemove;
      this.sourceCatchup = sourceCatchup;
      this.outputRollup = this.sourceCatchup; // output rollup always follows the catchup setting
      this.skipCheckEnabled = skipCheckEnabled;
      this.notes = (notes != null && !notes.trim().isEmpty()) ? notes.trim() : null;
      // Incoming lists are copied into the field lists created at declaration, so a null input
      // list leaves an empty list instead of null.
      if (parameters != null)
        this.parameters.addAll(parameters);
      if (hiddenParameters != null)
        this.hiddenParameters.addAll(hiddenParameters);

      // Runs after hiddenParameters is filled, so placeholders that already have a hidden value
      // are not added as user parameters. Only sql is scanned; rollupSql is not.
      if (parameters == null || parameters.isEmpty()) {
        setupParametersForUserInput(sql.replaceAll("\\s+", " "));
      }

      if (readOptions != null) {
        this.readOptions.addAll(readOptions);
      }

    } else {
      throw new IllegalArgumentException("SQL is required for SQL template jobs!");
    }
  }

  /**
   * For each placeholder in the template that is not inputCollection and not already present in
   * either list, appends a KeyValue with a null value. This exposes the placeholder as a parameter
   * the user must fill in.
   */
  protected void setupParametersForUserInput(String sqlTemplate) {
    for (String varName : getParametersInSql(sqlTemplate)) {
      // inputCollection is always bound from the field of the same name in bindParametersOnSql, so
      // it is never offered as a user parameter.
      if (varName.equals(INPUT_COLLECTION))
        continue;

      boolean foundIt = hasParam(this.parameters, varName);
      if (!foundIt)
        foundIt = hasParam(this.hiddenParameters, varName);

      if (!foundIt) {
        this.parameters.add(new KeyValue(varName, null));
      }
    }
  }

  /**
   * Linear scan by exact, case-sensitive key. Calling key.equals means a list entry with a null
   * key does not throw.
   */
  protected boolean hasParam(List<KeyValue> params, String key) {
    for (KeyValue kvp : params) {
      if (key.equals(kvp.getKey())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the runtime job config. It throws IllegalArgumentException when any parameter, visible
   * or hidden, has a null or empty value.
   */
  @JsonIgnore
  public AggregatorJobConfig toAggregatorJobConfig() {
    AggregationType.AggregationTypeBuilder builder = AggregationType.builder();

    // Whitespace is collapsed to single spaces and trimmed before binding, so the bound SQL is
    // always single-line.
    String boundSql = bindParametersOnSql(sql.replaceAll("\\s+", " ").trim());
    builder.setSql(boundSql);
    if (rollupSql != null) {
      builder.setRollupSql(bindParametersOnSql(rollupSql.replaceAll("\\s+", " ").trim()));
    }
    if (selectQuery != null) {
      builder.setSelectQuery(selectQuery);
    }
    builder.setOutputCollection(outputCollection);
    builder.setSourceCatchup(sourceCatchup);
    builder.setOutputRollup(outputRollup);
    builder.setTimeRange(timeRange);
    builder.setSourceRemove(sourceRemove);

    // Both lists go to the builder as separate entries, including keys that appear in both lists;
    // only SQL binding resolves such duplicates.
    for (KeyValue kvp : this.parameters) {
      builder.addParam(kvp.getKey(), kvp.getValue());
    }

    for (KeyValue kvp : this.hiddenParameters) {
      builder.addParam(kvp.getKey(), kvp.getValue());
    }

    // The same reference time is passed for both time arguments of AggregatorJobConfig.
    Date refTime = referenceTime != null ? referenceTime : new Date();
    return new AggregatorJobConfig(getId(), builder.build(), inputCollection, null, refTime, refTime, skipCheckEnabled, readOptions);
  }

  /**
   * Binds values on the SQL template to produce an SQL statement that can be executed.
   */
  @JsonIgnore
  public String bindParametersOnSql(String sql) {
    // Visible parameters come first, with hidden ones added only for new keys. Both the binding
    // order and the lookup for _regex values follow this list.
    List<KeyValue> combinedParams = combineParams(parameters, hiddenParameters);
    // inputCollection is replaced before any listed parameter, so a listed parameter with that key
    // finds no placeholder left to replace.
    String cleanSQL = replaceParam(sql, INPUT_COLLECTION, inputCollection);
    log.debug("SQL transformed from '{}' to '{}'", sql, cleanSQL);
    for (KeyValue pair : combinedParams) {
      String value = pair.getValue();
      // Each listed parameter needs a value, whether or not the SQL uses it.
      if (value == null || value.isEmpty()) {
        // TODO: check that this param is not needed in the SQL if not specified before throwing an error
        throw new IllegalArgumentException("No value bound for SQL parameter: " + pair.getKey());
      }

      if (value.startsWith("_regex")) {
        String expr = value.substring("_regex".length());
        char delim = expr.charAt(0);
        // The first character after _regex is the delimiter, and String.split treats it as a
        // regular expression. parts[1] and parts[2] must both exist for a found variable.
        String[] parts = expr.substring(1).split(Character.toString(delim));
        String varName = parts[0].trim();
        if (!varName.isEmpty()) {
          String varValue = null;
          // Reads the raw value of the referenced parameter, not a value already computed from
          // another _regex, and takes the first entry with that key.
          for (KeyValue kvp : combinedParams) {
            if (varName.equals(kvp.key)) {
              varValue = kvp.value;
              break;
            }
          }

          // When the variable is missing or the pattern finds no match, value keeps the literal
          // _regex text, and that text is what gets substituted.
          if (varValue != null) {
            Matcher m = Pattern.compile(parts[1].trim()).matcher(varValue);
            if (m.find()) {
              String newValue;
              // A fourth segment equal to "g" in any case replaces every match; otherwise only the
              // first match is replaced.
              if (parts.length >= 4 && "g".equalsIgnoreCase(parts[3])) {
                // global flag set
                newValue = m.replaceAll(parts[2]);
              } else {
                newValue = m.replaceFirst(parts[2]);
              }

              if (log.isDebugEnabled()) {
                log.debug("Resolved " + value + " to " + newValue +
                    " for configuring SQL template job on collection " + inputCollection);
              }
              value = newValue;
            }

          } else {
            log.debug("No value bound for " + varName + " in expression " + value + " for " + pair.getKey());
          }
        }
      }

      // Replaces both the braced and the bare form of this key in the SQL built so far.
      cleanSQL = replaceParam(cleanSQL, pair.getKey(), value);
    }

    // check if there are still unbound parameters in the sql template
    for (String unboundParam : getParametersInSql(cleanSQL)) {
      if ("$".equals(unboundParam)) {
        continue; // a bare '$' is not a parameter name
      }

      // Placeholders still left after binding, such as names that appear in neither list when
      // parameters were supplied, are replaced with an empty string after a warning.
      log.warn("Unbound parameter '" + unboundParam + "' in SQL: " + cleanSQL +
          "; using empty string, which is likely incorrect and may lead to errors downstream.");
      cleanSQL = replaceParam(cleanSQL, unboundParam, "");
    }

    return cleanSQL;
  }

  /**
   * Keeps the order of listOne and appends entries from listTwo whose keys are not in listOne, so
   * on a shared key listOne wins. Duplicate keys within listTwo are all kept.
   */
  private List<KeyValue> combineParams(List<KeyValue> listOne, List<KeyValue> listTwo) {
    List<KeyValue> combined = new LinkedList<>();
    combined.addAll(listOne);
    for (KeyValue kvp : listTwo) {
      String key = kvp.getKey();
      boolean exists = false;
      for (KeyValue tmp : listOne) {
        if (key.equals(tmp.getKey())) {
          exists = true;
          break;
        }
      }
      if (!exists) {
        combined.add(kvp);
      }
    }
    return combined;
  }

  /**
   * Replaces every ${key} and then every $key as literal text, not as regular expressions.
   */
  private String replaceParam(String tmpl, String key, String value) {
    return tmpl.replace("${" + key + "}", value).replace("$" + key, value);
  }

  @Override
  public String toString() {
    // The additionalProperties and id fields come from the superclass.
    return "SQLTemplateJobConfig{" +
        "inputCollection='" + inputCollection + '\'' +
        ", outputCollection='" + outputCollection + '\'' +
        ", notes='" + notes + '\'' +
        ", parameters=" + parameters +
        ", selectQuery='" + selectQuery + '\'' +
        ", timeRange='" + timeRange + '\'' +
        ", sourceCatchup=" + sourceCatchup +
        ", sql='" + sql + '\'' +
        ", rollupSql='" + rollupSql + '\'' +
        ", sourceRemove=" + sourceRemove +
        ", outputRollup=" + outputRollup +
        ", referenceTime=" + referenceTime +
        ", hiddenParameters=" + hiddenParameters +
        ", skipCheckEnabled=" + skipCheckEnabled +
        ", readOptions=" + readOptions +
        ", additionalProperties=" + additionalProperties +
        ", id='" + id + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SQLTemplateJobConfig)) return false;
    // Superclass equality is checked first, so configs with different ids are not equal even when
    // every field here matches.
    if (!super.equals(o)) return false;
    SQLTemplateJobConfig that = (SQLTemplateJobConfig) o;
    return sourceCatchup == that.sourceCatchup &&
        sourceRemove == that.sourceRemove &&
        outputRollup == that.outputRollup &&
        skipCheckEnabled == that.skipCheckEnabled &&
        Objects.equals(inputCollection, that.inputCollection) &&
        Objects.equals(outputCollection, that.outputCollection) &&
        Objects.equals(notes, that.notes) &&
        Objects.equals(parameters, that.parameters) &&
        Objects.equals(selectQuery, that.selectQuery) &&
        Objects.equals(timeRange, that.timeRange) &&
        Objects.equals(sql, that.sql) &&
        Objects.equals(rollupSql, that.rollupSql) &&
        Objects.equals(referenceTime, that.referenceTime) &&
        Objects.equals(hiddenParameters, that.hiddenParameters) &&
        Objects.equals(readOptions, that.readOptions);
  }

  /**
   * Uses the same fields as equals, plus the superclass hash, so equal configs give equal hash
   * codes.
   */
  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), inputCollection, outputCollection, notes, parameters, selectQuery,
        timeRange, sourceCatchup, sql, rollupSql, sourceRemove, outputRollup, referenceTime, hiddenParameters, skipCheckEnabled, readOptions);
  }
}
