/*
 * Holds the settings of a stage that looks up values over JDBC with a SELECT: the driver class,
 * connection string, credentials, the prepared statement, the request keys bound to its
 * placeholders and options that shape the results. Jackson builds it through the annotated
 * constructor, and super(id, asyncConfig) hands the asynchronous execution settings to
 * AbstractAsyncStageConfig. The constructor rejects any statement that does not start with
 * "select" and turns a missing key list into an empty list. Every other optional value is stored
 * as given, null included, because the schema defaults are not applied here.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.async.AbstractAsyncStageConfig;
import com.ixsadex.apollo.pipeline.async.AsyncStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@JsonTypeName(JDBCQueryStageConfig.TYPE)
@Schema(type = JDBCQueryStageConfig.TYPE,
    title = "JDBC Lookup",
    description = "Connect to a database and lookup one or more values and inject them into the context",
    category = "Fetch Data",
    categoryPriority = 5
)
public class JDBCQueryStageConfig extends AbstractAsyncStageConfig {

  /**
   * Fixes the Java serialization version, so changing it makes previously serialized instances
   * fail to deserialize.
   */
  private static final long serialVersionUID = 4148109856344881117L;

  public static final String TYPE = "jdbc-query-lookup";

  @SchemaProperty(
      title = "JDBC Driver",
      description = "The fully qualified class name of the JDBC Driver to use.",
      required = true)
  private final String driver;

  @SchemaProperty(
      title = "Connection URI",
      description = "The connection string for the database.",
      required = true)
  private final String connection;

  @SchemaProperty(
      title = "Username",
      description = "The username to connect to the database.",
      required = true)
  private final String username;

  /**
   * Marked secret and encrypted for the schema, but stored and returned here exactly as passed in.
   */
  @SchemaProperty(
      title = "Password",
      description = "The password to connect to the database.",
      required = true,
      hints = {"secret"}
  )
  @StringProperty(encrypted = true)
  private final String password;

  @SchemaProperty(
      title = "SQL Prepared Statement",
      description = "The SQL Prepared Statement to execute when bound with values.",
      required = true,
      hints = {"lengthy"}
  )
  private final String preparedStatement;

  /**
   * Not final, yet assigned only in the constructor; the default of 10 lives in the schema, so an
   * omitted value is null.
   */
  @SchemaProperty(
      title = "Rows",
      description = "The number of rows to return.",
      defaultValue = "10",
      hints = "advanced"
  )
  private Integer rows;

  /**
   * Null when omitted, since the default of true comes from the schema only.
   */
  @SchemaProperty(
      title = "Join With Request",
      description = "If true, the results will be added on to the request using the prefix key and the row id, else the results will be put in the pipeline context using. " +
          "This option <em>should not</em> be used" +
          "in conjunction with asynchronous execution.",
      defaultValue = "true",
      hints = "advanced"
  )
  private Boolean join;

  /**
   * The description asks that each key fill one '?' in the prepared statement, so the list order
   * is meant to follow the placeholder order.
   */
  @SchemaProperty(
      title = "Prepared Statement Keys",
      description = "The keys in the Request/Header/Context to use to map request attributes into the prepared statement.  These must map " +
          "to the '?'s in your prepared statement.  They must also be able to be resolved as the first parameter of that name in a request.",
      hints = "advanced"
  )
  private List<String> preparedStatementKeys;

  @SchemaProperty(
      title = "Result Prefix Key",
      description = "The string to use as a prefix for all values.",
      hints = "advanced"
  )
  private String prefix;

  /**
   * The description names -1 as the driver-default value; an omitted value is null here, not -1.
   */
  @SchemaProperty(
      title = "Fetch Size",
      description = "The JDBC Fetch Size to use.  If -1, use the driver default.",
      hints = "advanced",
      defaultValue = "-1"
  )
  private Integer fetchSize;

  @SchemaProperty(
      title = "Validation Query Timeout",
      description = "The validation query timeout, the amount of time, in seconds, that connection validation will wait for a response from the database when executing a validation query.  Use a value less than or equal to 0 for no timeout.",
      hints = "advanced",
      defaultValue = "-1"
  )
  private Integer validationQueryTimeout;


  @JsonCreator
  public JDBCQueryStageConfig(@JsonProperty("id") String id,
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
      @JsonProperty("validationQueryTimeout") Integer validationQueryTimeout,
      @JsonProperty("asyncConfig") AsyncStageConfig asyncConfig) {
    // Java requires the superclass call first, so the id and async config are already stored when
    // the statement check below runs.
    super(id, asyncConfig);
    // Trims and lower-cases with Locale.ENGLISH so the check does not depend on the JVM's default
    // locale. For example, "  SELECT id FROM t" passes, while "WITH q AS (SELECT ...)" or "update
    // t set x = 1" throws. A null statement throws NullPointerException from trim() instead.
    if (!preparedStatement.trim().toLowerCase(Locale.ENGLISH).startsWith("select")) {
      throw new RuntimeException("Only select statements are allowed");
    }
    this.driver = driver;
    this.connection = connection;
    this.username = username;
    this.password = password;
    this.preparedStatement = preparedStatement;
    this.validationQueryTimeout = validationQueryTimeout;
    if (preparedStatementKeys != null) {
      // unmodifiableList wraps the given list without copying it, so callers cannot change it
      // through the getter, but changes made to the original list would still show.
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
    // Never null; empty when no keys were configured.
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
