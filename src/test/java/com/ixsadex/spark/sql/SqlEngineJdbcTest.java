package com.ixsadex.spark.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SqlEngineJdbcTest {
  private static SparkSession spark;
  private static int port;

  @BeforeClass
  public static void start() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    spark = SparkSession.builder().master("local[1]").appName("SqlEngineJdbcTest")
        .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
        .config("spark.sql.shuffle.partitions", "1").getOrCreate();
    StructType schema = new StructType().add("id", DataTypes.StringType).add("qty", DataTypes.IntegerType)
        .add("price", DataTypes.DoubleType);
    spark.createDataFrame(Arrays.asList(RowFactory.create("a", 2, 2.5), RowFactory.create("b", 5, 1.0)), schema)
        .createOrReplaceTempView("products");
    spark.sqlContext().setConf("hive.server2.transport.mode", "http");
    spark.sqlContext().setConf("hive.server2.thrift.http.port", String.valueOf(port));
    spark.sqlContext().setConf("hive.server2.thrift.http.path", "fusion");
    spark.sqlContext().setConf("hive.server2.thrift.bind.host", "127.0.0.1");
    spark.sqlContext().setConf("hive.server2.authentication", "NOSASL");
    HiveThriftServer2.startWithContext(spark.sqlContext());
  }

  @AfterClass
  public static void stop() {
    if (spark != null) spark.stop();
  }

  @Test
  public void jdbcQueryAnswers() throws Exception {
    Class.forName("org.apache.hive.jdbc.HiveDriver");
    try (Connection conn = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + port
        + "/default?hive.server2.transport.mode=http;hive.server2.thrift.http.path=fusion", "admin", "");
         Statement stmt = conn.createStatement()) {
      ResultSet rs = stmt.executeQuery("SELECT id, qty, price * qty AS total FROM products ORDER BY id");
      assertTrue(rs.next());
      assertEquals("a", rs.getString(1));
      assertEquals(2, rs.getInt(2));
      assertEquals(5.0, rs.getDouble("total"), 0.0);
      assertTrue(rs.next());
      assertEquals("b", rs.getString("id"));
      assertFalse(rs.next());
      try {
        stmt.executeQuery("SELECT * FROM no_such_table");
        fail();
      } catch (SQLException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().contains("no_such_table"));
      }
    }
  }
}
