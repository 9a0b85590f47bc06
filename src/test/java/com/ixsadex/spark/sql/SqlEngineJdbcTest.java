package com.ixsadex.spark.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.catalog.QueryExecutor;
import com.ixsadex.apollo.catalog.SparkJdbcService;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.config.ConfigurationManager;
import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL engine's JDBC endpoint, set up the way SparkThriftserverComponent sets it (HTTP transport,
 * path "fusion"), answers the analytics catalog's JDBC client (SparkJdbcService) from a table
 * kept in the engine's Hive metastore, which runs on Derby with the metastore settings of the
 * shipped sql.systemProps (its jars here are the test classpath).
 */
public class SqlEngineJdbcTest {
  private static SparkSession spark;
  private static File dir;

  @BeforeClass
  public static void start() throws Exception {
    Properties defaults = new Properties();
    try (FileInputStream in = new FileInputStream("src/main/fusion-home/conf/fusion-default.properties")) {
      defaults.load(in);
    }
    Map<String, String> sqlProps = ConfigUtil.getAsMap(new ObjectMapper(), "systemProps", defaults.getProperty("sql.systemProps"));
    dir = Files.createTempDirectory("sql-engine").toFile();
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    SparkSession.Builder builder = SparkSession.builder().master("local[1]").appName("SqlEngineJdbcTest")
        .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
        .config("spark.sql.shuffle.partitions", "1").config("spark.sql.warehouse.dir", dir + "/warehouse")
        // as the engine runs its JDBC sessions by default: one session, so temp views are seen by all
        .config("spark.sql.hive.thriftServer.singleSession", "true");
    // as the engine's configuration reads them: an escaped comma stays in the value
    sqlProps.forEach((key, value) -> builder.config(key, value.replace("\\,", ",")
        .replace("${FUSION_HOME}/lib/*", System.getProperty("java.class.path")).replace("${FUSION_HOME}", dir.getPath())));
    SparkSession.clearActiveSession();
    SparkSession.clearDefaultSession();
    spark = builder.enableHiveSupport().getOrCreate();
    SQLContext context = spark.sqlContext();
    StructType schema = new StructType().add("id", DataTypes.StringType).add("qty", DataTypes.IntegerType)
        .add("price", DataTypes.DoubleType);
    context.createDataFrame(Arrays.asList(RowFactory.create("a", 2, 2.5), RowFactory.create("b", 5, 1.0),
        RowFactory.create("c", 1, 9.0)), schema).write().saveAsTable("products");
    context.setConf("hive.server2.transport.mode", "http");
    context.setConf("hive.server2.thrift.http.port", String.valueOf(port));
    context.setConf("hive.server2.thrift.http.path", "fusion");
    context.setConf("hive.server2.thrift.bind.host", "127.0.0.1");
    context.setConf("hive.server2.authentication", "NOSASL");
    HiveThriftServer2.startWithContext(context);
    ConfigurationManager.getConfigInstance().setProperty("catalog.jdbc.url", "jdbc:hive2://127.0.0.1:" + port
        + "/default?hive.server2.transport.mode=http;hive.server2.thrift.http.path=fusion");
  }

  @AfterClass
  public static void stop() {
    ConfigurationManager.getConfigInstance().clearProperty("catalog.jdbc.url");
    if (spark != null) spark.stop();
    FileUtils.deleteQuietly(dir);
  }

  @Test
  public void catalogQueriesTheEngineOverJdbc() throws Exception {
    SparkJdbcService jdbc = new SparkJdbcService(
        new ConfigurationComponent(new ZooKeeperConfigurationComponent(), new MetricRegistry()), null, null);
    List<String> rows = new ArrayList<>();
    jdbc.select("SELECT id, qty, price * qty AS total FROM products WHERE qty > ? ORDER BY id",
        (rs, rowNum) -> rows.add(rowNum + ":" + rs.getString("id") + ":" + rs.getInt(2) + ":" + rs.getDouble(3)), 1);
    assertEquals(Arrays.asList("1:a:2:5.0", "2:b:5:5.0"), rows);
    try {
      jdbc.executeStatement("SELECT * FROM no_such_table");
      fail();
    } catch (Exception expected) {
      assertTrue(expected.toString(), expected.getMessage().contains("no_such_table"));
      // the catalog's query executor finds the table the engine lacks in this message, to
      // register it (an asset the engine lost in a restart) and run the query again
      var executor = new QueryExecutor(null, jdbc, null, null, null) {
        String missingTable(Exception e) {
          return checkTableNotFoundError(e);
        }
      };
      assertEquals("no_such_table", executor.missingTable(expected));
    }
  }
}
