/*
 * Handles the JDBC work for query stages. It keeps one pooled data source per descriptor, binds
 * named keys to prepared-statement parameters taken from the request, context or document, and
 * copies result rows back out under prefixed, row-numbered names. Data sources are built lazily by
 * the cache loader or registered ahead of time with addDataSource. The cache is the only state
 * held between calls.
 */
package com.ixsadex.apollo.sql;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SQLHelper {

  private static transient Logger log = LoggerFactory.getLogger(SQLHelper.class);

  public static final String ROWS_RETRIEVED_KEY = "rows_retrieved";

  /**
   * Entries are matched by the descriptor's equals and hashCode, and the loader runs once for each
   * missing key. No size limit or expiry is set, so pools stay cached for the helper's lifetime.
   */
  LoadingCache<DataSourceDescriptor, BasicDataSource> dataSourceCache =
      CacheBuilder.newBuilder().build(new CacheLoader<DataSourceDescriptor, BasicDataSource>() {
        @Override
        public BasicDataSource load(DataSourceDescriptor key) throws Exception {
          BasicDataSource result = new BasicDataSource();
          result.setDriverClassName(key.getDriver());
          result.setUsername(key.getUsername());
          result.setPassword(key.getPassword());
          result.setUrl(key.getConnection());
          return result;
        }
      });

  // /////////////////////////////////////////////////////////////////////////////////////////////
  // C'tor
  // /////////////////////////////////////////////////////////////////////////////////////////////

  @Inject
  public SQLHelper() {}

  // /////////////////////////////////////////////////////////////////////////////////////////////
  // Public Methods
  // /////////////////////////////////////////////////////////////////////////////////////////////

  // Add a DataSource to the Cache.
  public void addDataSource(DataSourceDescriptor dsd, BasicDataSource ds) {
    dataSourceCache.put(dsd, ds);
  }

  // Get a connection from the cached BasicDataSource for this descriptor; the data source is built from
  // the descriptor on first use.  If no data source is available, return null.
  public Connection getConnection(DataSourceDescriptor dsd) throws ExecutionException, SQLException {
    // A checked exception thrown by the loader reaches the caller wrapped in ExecutionException.
    BasicDataSource ds = dataSourceCache.get(dsd);
    if (ds != null)
      return ds.getConnection();
    return null;
  }

  // Bind any key lookups in the prepared statement to their associated Request parameters.  Each key will be treated as
  // a lookup in this order: request param, request header, context property.  If the value is found, it is added to the
  // prepared statement as an Object.
  public void bindStatement(PreparedStatement stmt, List<String> keys, Context context, QueryRequestAndResponse reqRsp) throws SQLException {
    if (stmt != null && keys != null) {
      // JDBC parameter indexes start at 1, and i advances only when a value binds. Any key found
      // in none of the sources throws, so keys must be listed in placeholder order: keys [id,
      // name] bind to parameters 1 and 2.
      int i = 1;
      for (String key : keys) {
        Object param = reqRsp.request.getFirstParam(key);
        if (param == null) {
          param = reqRsp.request.getHeaders().getFirst(key);
          if (param == null)
            param =  context.getProperty(key);
        }
        if (param != null) {
          stmt.setObject(i, param);
          i++;
        }
        else
          throw new SQLException("Unable to bind PreparedStatement variables: " + i + " key: " + key);
      }
    }
  }

  // Bind any key lookups in the prepared statement to their associated context properties or pipeline document fields.
  public void bindStatement(PreparedStatement stmt, List<String> keys, Context context, PipelineDocument doc) throws SQLException {
    if (stmt != null && keys != null) {
      int i = 1;
      for (String key : keys) {
        // Context properties take priority over document fields here, unlike the request-based
        // overload.
        Object param = context.getProperty(key);
        if (param == null)
          param = doc.getFirstFieldValue(key);
        // String values are trimmed before binding, so " abc " binds as "abc". Other types bind
        // unchanged.
        if (param != null && param instanceof String) {
          stmt.setString(i, ((String)param).trim());
          i++;
        }
        else if (param != null) {
          stmt.setObject(i, param);
          i++;
        }
        else
          throw new SQLException("Unable to bind PreparedStatement variables: " + i + " key: " + key);
      }
    }
  }

  public void setRows(Statement stmt, int rows) throws SQLException {
    // A value of -1 keeps the driver default. Any other value is passed through, including 0,
    // which JDBC treats as no limit.
    if (rows != -1)
      stmt.setMaxRows(rows);
  }

  public void setFetchSize(Statement stmt, int size) throws SQLException {
    // As with setRows, -1 leaves the driver's fetch size untouched.
    if (size != -1)
      stmt.setFetchSize(size);
  }

  public long addResultsToContext(ResultSet rs, String pre, Context context) throws SQLException {
    // Starts at -1 and adds one per row, so three rows return 2, while an empty or null result set
    // returns -1.
    long result = -1;
    if (rs != null) {
      ResultSetMetaData metaData = rs.getMetaData();
      int count = metaData.getColumnCount();
      while (rs.next()) {
        for (int j = 1; j <= count; j++) {
          Object object = rs.getObject(j);
          if (object != null) {
            // Null columns are skipped, and getRow is 1-based: prefix "emp", column NAME and row 2
            // give emp_NAME_2.
            context.setProperty(constructPropertyName(pre, metaData.getColumnName(j), rs.getRow()), object);
          }
        }
        result++;
      }
    }
    return result;
  }

  public long addResultsToRequest(ResultSet rs, String pre, Request request) throws SQLException {
    long result = -1;
    if (rs != null) {
      ResultSetMetaData metaData = rs.getMetaData();
      while (rs.next()) {
        int count = metaData.getColumnCount();
        for (int j = 1; j <= count; j++) {
          Object object = rs.getObject(j);
          if (object != null) {
            // Uses the same naming and return count as addResultsToContext, but stores each value
            // as a request parameter string.
            request.addParam(constructPropertyName(pre, metaData.getColumnName(j), rs.getRow()), object.toString());
          }
        }
        result++;
      }
    }
    return result;
  }

  public long addResultsToRequest(ResultSet rs, String pre, PipelineDocument doc) throws SQLException {
    long result = -1;
    if (rs != null) {
      ResultSetMetaData metaData = rs.getMetaData();
      while (rs.next()) {
        int count = metaData.getColumnCount();
        for (int j = 1; j <= count; j++) {
          Object object = rs.getObject(j);
          if (object != null) {
            // Adds each non-null value as a string field on the document, with the same naming and
            // return count.
            doc.addField(constructPropertyName(pre, metaData.getColumnName(j), rs.getRow()), object.toString());
          }
        }
        result++;
      }
    }
    return result;
  }

  private String constructPropertyName(String pre, String colName, int rowId) {
    // A null prefix drops both the prefix and its underscore: (null, ID, 1) gives ID_1.
    return (pre != null ? pre+"_" : "") + colName + "_" + rowId;
  }
}
