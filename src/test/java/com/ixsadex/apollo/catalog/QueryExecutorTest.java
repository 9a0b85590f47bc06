package com.ixsadex.apollo.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ixsadex.apollo.common.models.catalog.ColumnInfo;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.StringType;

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

  @Test
  public void numericRangePivotWithStartAndEndButNoGapCountsTheRows() throws Exception {
    String url = "jdbc:h2:mem:pivot;DB_CLOSE_DELAY=-1";
    DriverManager.getConnection(url).createStatement().execute(
        "CREATE TABLE orders (region VARCHAR(10), price INT);" +
        "INSERT INTO orders VALUES ('east', 5), ('east', 15), ('west', 25)");
    SparkJdbcService jdbc = new SparkJdbcService(null, null, null) {
      @Override
      public Connection openConnection() throws SQLException {
        return DriverManager.getConnection(url);
      }
    };
    QueryExecutor executor = new QueryExecutor(null, jdbc, null, null, null) {
      @Override
      protected AnyType getColumnType(DataAsset asset, String columnName) {
        return "price".equals(columnName) ? IntegerType.create() : StringType.create();
      }
    };
    Map<String, String> params = new HashMap<>();
    params.put("pivotRange", "true");
    params.put("facet.pivot", "region");
    params.put("facet.range", "price");
    params.put("f.price.facet.range.start", "0");
    params.put("f.price.facet.range.end", "30");
    DataAsset orders = new DataAsset("shop", "orders", DataAsset.DataAssetType.table, null, null, null, null, null,
        null, null, null, null, false, null, null, null, null);

    ColumnInfo info = executor.getColumnInfoUsingSQL(orders, "region", Collections.emptySet(), params);

    assertTrue("no pivot came back", info.pivots != null);
    List<Map<String, Object>> series = (List<Map<String, Object>>) info.pivots.get("price");
    assertEquals("east", series.get(0).get("key"));
    assertEquals(2, ((List<?>) series.get(0).get("values")).size());
    assertEquals(1, ((List<?>) series.get(1).get("values")).size());
  }
}
