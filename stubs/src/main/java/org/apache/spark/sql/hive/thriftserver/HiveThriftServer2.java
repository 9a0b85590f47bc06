/*
 * Stand-in for Spark's Thrift JDBC/ODBC server (spark-hive-thriftserver), which no Maven repository
 * serves for Spark 2.4. It is NOT that server: it opens no Thrift port. It only takes over the SQL
 * context the way startWithContext does (the context becomes the active and default session, so
 * the tables and functions registered on it are what SQL run in this process sees) and remembers
 * it. Only the member Fusion's SQL engine calls exists.
 */
package org.apache.spark.sql.hive.thriftserver;

import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveThriftServer2 {
  private static final Logger log = LoggerFactory.getLogger(HiveThriftServer2.class);

  private static volatile SQLContext sqlContext;

  private HiveThriftServer2() {
  }

  /**
   * Serves SQL from the given context.
   */
  public static synchronized void startWithContext(SQLContext context) {
    if (context == null) {
      throw new IllegalArgumentException("A SQL context is required");
    }
    SparkSession session = context.sparkSession();
    SparkSession.setActiveSession(session);
    SparkSession.setDefaultSession(session);
    sqlContext = context;
    log.warn("The Thrift JDBC/ODBC endpoint is not part of this build; SQL runs in-process on Spark application {}",
        context.sparkContext().applicationId());
  }

  /**
   * The context given to startWithContext, or null before it is called.
   */
  public static SQLContext getSqlContext() {
    return sqlContext;
  }
}
