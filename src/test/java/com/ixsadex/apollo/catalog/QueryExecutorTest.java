/*
 * Runs QueryExecutor against in-memory H2 databases by overriding SparkJdbcService.openConnection
 * in anonymous subclasses. One test checks that a failing query closes the connection it opened;
 * two build a numeric range pivot of price by region through getColumnInfoUsingSQL, with start and
 * end but no gap, and count the rows in each region's series.
 */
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
    // The same connection is returned for every open, so isClosed shows what the executor did with
    // it.
    Connection conn = DriverManager.getConnection("jdbc:h2:mem:executor");
    conn.createStatement().execute("CREATE TABLE orders (id INT)");
    SparkJdbcService jdbc = new SparkJdbcService(null, null, null) {
      @Override
      public Connection openConnection() {
        return conn;
      }
    };

    try {
      // Table orders has no price column, so H2 rejects the query with an SQLException.
      new QueryExecutor(null, jdbc, null, null, null).executeQuery("shop", "SELECT price FROM orders", 2, null);
      fail("a query of an unknown column ran");
    } catch (SQLException expected) {
      assertTrue("the connection of a failed query was kept open", conn.isClosed());
    }
  }

  @Test
  public void numericRangePivotWithStartAndEndButNoGapCountsTheRows() throws Exception {
    // East has prices 5 and 15, west has 25, with end 30: east's series holds 2 values and west's
    // 1, and east must come first.
    List<Map<String, Object>> series = pivotOfPricesByRegion("pivot", "(5, 'east'), (15, 'east'), (25, 'west')", "30");
    assertEquals("east", series.get(0).get("key"));
    assertEquals(2, ((List<?>) series.get(0).get("values")).size());
    assertEquals(1, ((List<?>) series.get(1).get("values")).size());
  }

  @Test
  public void numericRangePivotOverFewerThanTenValuesCountsTheRows() throws Exception {
    // Prices 1, 3 and 4 over 0 to 5 cover fewer than ten values; east still gets 2 values and west
    // 1.
    List<Map<String, Object>> series = pivotOfPricesByRegion("narrow", "(1, 'east'), (3, 'east'), (4, 'west')", "5");
    assertEquals(2, ((List<?>) series.get(0).get("values")).size());
    assertEquals(1, ((List<?>) series.get(1).get("values")).size());
  }

  /** The facet.range pivot of prices from 0 to end, with no gap, over rows of (price, region). */
  private static List<Map<String, Object>> pivotOfPricesByRegion(String db, String rows, String end) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database after the setup connection goes, so each new
    // executor connection sees the table; the db name keeps each test's table apart.
    String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
    DriverManager.getConnection(url).createStatement().execute(
        "CREATE TABLE orders (price INT, region VARCHAR(10)); INSERT INTO orders VALUES " + rows);
    SparkJdbcService jdbc = new SparkJdbcService(null, null, null) {
      @Override
      public Connection openConnection() throws SQLException {
        return DriverManager.getConnection(url);
      }
    };
    // Overrides the column type lookup: price is an integer, which sends it down the numeric range
    // path, and every other column is a string.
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
    params.put("f.price.facet.range.end", end);
    // Schema shop and table orders match the H2 table the rows were inserted into.
    DataAsset orders = new DataAsset("shop", "orders", DataAsset.DataAssetType.table, null, null, null, null, null,
        null, null, null, null, false, null, null, null, null);

    ColumnInfo info = executor.getColumnInfoUsingSQL(orders, "region", Collections.emptySet(), params);
    assertTrue("no pivot came back", info.pivots != null);
    // Pivots are keyed by the range field; each series is a map with a key and a list of values.
    return (List<Map<String, Object>>) info.pivots.get("price");
  }
}
