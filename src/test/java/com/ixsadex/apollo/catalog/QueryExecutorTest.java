package com.ixsadex.apollo.catalog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class QueryExecutorTest {

  @Test
  public void failedQueryHandsItsConnectionBack() throws Exception {
    Connection conn = DriverManager.getConnection("jdbc:h2:mem:executor");
    conn.createStatement().execute("CREATE TABLE orders (id INT)");
    SparkJdbcService jdbc = new SparkJdbcService(null, null, null) {
      @Override
      public Connection openConnection() {
        return conn;
      }
    };

    try {
      new QueryExecutor(null, jdbc, null, null, null).executeQuery("shop", "SELECT price FROM orders", 2, null);
      fail("a query of an unknown column ran");
    } catch (SQLException expected) {
      assertTrue("the connection of a failed query was kept open", conn.isClosed());
    }
  }
}
