/*
 * Holds the settings of a stage that runs a JDBC prepared statement and adds its results to the
 * document or the pipeline context. These are the driver class, connection string, credentials,
 * the statement, the context keys that feed its parameters, a result prefix, and row, fetch-size,
 * join and timeout options. Jackson builds it through the annotated constructor, and each getter
 * writes its value back out under the same JSON name. Apart from the keys list, which becomes
 * empty when absent, the constructor stores every argument as given and applies none of the schema
 * defaults.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;

/**
 * Look up values in a database through a JDBC prepared statement, bound with values from the
 * pipeline context, and add the results to the document or to the context.
 */
@JsonTypeName(JDBCIndexStageConfig.TYPE)
@Schema(type = JDBCIndexStageConfig.TYPE,
    title = "JDBC Lookup",
    description = "Connect to a database and lookup one or more values and inject them into the context",
    category = "Document Filtering and Enrichment",
    categoryPriority = 7)
public class JDBCIndexStageConfig extends StageConfig {

  private static final long serialVersionUID = 1185766688241374707L;

  public static final String TYPE = "jdbc-index-lookup";

  @SchemaProperty(title="JDBC Driver",
      description = "The fully qualified class name of the JDBC Driver to use.",
      required = true)
  private final String driver;

  @SchemaProperty(title = "Connection URI",
      description = "The connection string for the database.",
      required = true)
  private final String connection;

  @SchemaProperty(title = "Username",
      description = "The username to connect to the database.",
      required = true)
  private final String username;

  /**
   * The encrypted marker is schema metadata only. The constructor stores whatever string it
   * receives, and getPassword returns it unchanged. Because getPassword is annotated for JSON, the
   * value is written out whenever this config is serialized.
   */
  @SchemaProperty(title = "Password",
      description = "The password to connect to the database.",
      required = true,
      hints = "secret")
  @StringProperty(encrypted = true)
  private final String password;

  @SchemaProperty(title = "SQL Prepared Statement",
      description = "The SQL Prepared Statement to execute when bound with values.",
      required = true,
      hints = "lengthy")
  private final String preparedStatement;

  /**
   * Nullable Integer: when rows is omitted, this field is null rather than the schema default of
   * -1, so null, not -1, reaches the code that reads getRows.
   */
  @SchemaProperty(title = "Rows",
      description = "The number of rows to return.  -1 for all rows (be wary of memory usage for this).",
      defaultValue = "-1",
      hints = "advanced")
  private Integer rows;

  /**
   * Also null when omitted, not -1.
   */
  @SchemaProperty(title = "Fetch Size",
      description = "The JDBC Fetch Size to use.  If -1, use the driver default.",
      defaultValue = "-1",
      hints = "advanced")
  private Integer fetchSize;

  /**
   * Null when omitted rather than the schema default of true. isJoin returns the boxed value, so
   * the absence reaches the caller.
   */
  @SchemaProperty(title = "Join With Document",
      description = "If true, the results will be added on to the document using the prefix key and the row id, else the results will be put in the pipeline context using",
      defaultValue = "true",
      hints = "advanced")
  private Boolean join;

  /**
   * Order is kept as given. The list is a read-only view of the one passed in, or an empty list
   * when absent.
   */
  @SchemaProperty(title = "Prepared Statement Keys",
      description = "The keys in the Pipeline Context to use to map request attributes into the prepared statement.  These must map to the '?'s in your prepared statement.  They must also be able to be resolved as the first parameter of that name in a request.",
      hints = "advanced")
  private List<String> preparedStatementKeys;

  @SchemaProperty(title = "Result Prefix Key",
      description = "The string to use as a prefix for all values.",
      hints = "advanced")
  private String prefix;

  /**
   * Null when omitted. According to the description, zero or below means no timeout, so -1 and 0
   * behave the same.
   */
  @SchemaProperty(title = "Validation Query Timeout",
      description = "The validation query timeout, the amount of time, in seconds, that connection validation will wait for a response from the " +
          "database when executing a validation query.  Use a value less than or equal to 0 for no timeout.",
      defaultValue = "-1",
      hints = "advanced")
  private Integer validationQueryTimeout;

  @JsonCreator
  public JDBCIndexStageConfig(
      @JsonProperty("id") String id,
      @JsonProperty("driver") String driver,
      @JsonProperty("connection") String connection,
      @JsonProperty("username") String username,
      @JsonProperty("password") String password,
      @JsonProperty("preparedStatement") String preparedStatement,
      @JsonProperty("preparedStatementKeys") List<String> preparedStatementKeys,
      @JsonProperty("prefix") String prefix,
      @JsonProperty("fetchSize") Integer fetchSize,
      @JsonProperty("join") Boolean join,
      @JsonProperty("rows") Integer rows,
      @JsonProperty("validationQueryTimeout") Integer validationQueryTimeout
  ) {
    super(id);
    this.driver = driver;
    this.connection = connection;
    this.username = username;
    this.password = password;
    this.preparedStatement = preparedStatement;
    this.validationQueryTimeout = validationQueryTimeout;
    if (preparedStatementKeys != null) {
      this.preparedStatementKeys = Collections.unmodifiableList(preparedStatementKeys);
    } else {
      this.preparedStatementKeys = Collections.emptyList();
    }
    this.rows = rows;
    this.join = join;
    this.fetchSize = fetchSize;
    this.prefix = prefix;
  }

  @JsonProperty("fetchSize")
  public Integer getFetchSize() {
    return fetchSize;
  }

  @JsonProperty("preparedStatementKeys")
  public List<String> getPreparedStatementKeys() {
    return preparedStatementKeys;
  }

  @JsonProperty("connection")
  public String getConnection() {
    return connection;
  }

  @JsonProperty("join")
  public Boolean isJoin() {
    return join;
  }

  @JsonProperty("prefix")
  public String getPrefix() {
    return prefix;
  }

  @JsonProperty("driver")
  public String getDriver() {
    return driver;
  }

  @JsonProperty("username")
  public String getUsername() {
    return username;
  }

  @JsonProperty("password")
  public String getPassword() {
    return password;
  }

  @JsonProperty("preparedStatement")
  public String getPreparedStatement() {
    return preparedStatement;
  }

  @JsonProperty("rows")
  public Integer getRows() {
    return rows;
  }

  @JsonProperty("validationQueryTimeout")
  public Integer getValidationQueryTimeout() {
    return validationQueryTimeout;
  }
}
