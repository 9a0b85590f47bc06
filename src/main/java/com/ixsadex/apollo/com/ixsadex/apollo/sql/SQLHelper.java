/*
 * Helps pipeline stages run JDBC queries: it gets connections from the injected
 * DataSourceProvider, binds prepared statement parameters by key, and copies result rows back as
 * named values. Parameters bind by position in key order, starting at 1, and any key with no value
 * aborts binding with an SQLException. Each non-null result cell is stored under a name built from
 * an optional prefix, the column name and the row number. The three copy methods differ only in
 * where the values go: a Context, a Request, or a PipelineDocument.
 */
package com.ixsadex.apollo.com.ixsadex.apollo.sql;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineHints;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.sql.DataSourceDescriptor;
import com.ixsadex.apollo.sql.DataSourceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SQLHelper {
  private static transient Logger log = LoggerFactory.getLogger(SQLHelper.class);

  public static final String ROWS_RETRIEVED_KEY = "rows_retrieved";

  private final DataSourceProvider dataSourceProvider;

  @Inject
  public SQLHelper (DataSourceProvider dataSourceProvider) {
    this.dataSourceProvider = dataSourceProvider;
  }

  public Connection getConnection(DataSourceDescriptor dsd)
          throws ExecutionException, SQLException
  {
    BasicDataSource ds = dataSourceProvider.get(dsd);
    // Returns null rather than throwing when the provider yields no data source, so callers must
    // check for null.
    return ds != null ? ds.getConnection() : null;
  }

  /**
   * Looks each key up first as a request parameter, then as a request header, then as a context
   * property. Keys ["id","user"] bind to placeholders 1 and 2, and a missing "user" throws with
   * index 2.
   */
  public void bindStatement(PreparedStatement stmt, List<String> keys, Context context, QueryRequestAndResponse reqRsp)
          throws SQLException
  {
    if (stmt == null || keys == null)
      return;

    int i = 1;
    for (String key : keys) {
      Object param = reqRsp.request.getFirstParam(key);
      if (param == null) {
        param = reqRsp.request.getHeaders().getFirst(key);
        if (param == null)
         param = context.getProperty(key);
      }
      if (param != null) {
        stmt.setObject(i, param);
        ++i;
      } else {
        throw new SQLException("Unable to bind PreparedStatement variables: " + i + " key: " + key);
      }
    }
  }

  /**
   * Here context properties win over document fields, and String values are trimmed before
   * binding, so " 42 " binds as "42".
   */
  public void bindStatement(PreparedStatement stmt, List<String> keys, Context context, PipelineDocument doc)
          throws SQLException
  {
    if (stmt == null || keys == null)
      return;

    int i = 1;
    for (String key : keys) {
      Object param = context.getProperty(key);
      if (param == null) {
        param = doc.getFirstFieldValue(key);
      }
      if (param != null && param instanceof String) {
        stmt.setString(i, param.toString().trim());
        ++i;
      } else if (param != null) {
        stmt.setObject(i, param);
        ++i;
      } else {
        throw new SQLException("Unable to bind PreparedStatement variables: " + i + " key: " + key);
      }
    }
  }

  public void setRows(Statement stmt, int rows) throws SQLException {
    // -1 means keep the statement's default row limit; any other value is passed on to the driver.
    if (rows != -1) {
      stmt.setMaxRows(rows);
    }
  }

  public void setFetchSize(Statement stmt, int size) throws SQLException {
    // -1 means keep the driver's default fetch size.
    if (size != -1) {
      stmt.setFetchSize(size);
    }
  }

  public long addResultsToContext(ResultSet rs, String pre, Context context) throws SQLException {
    // Starts at -1 and adds one per row, so the result is the row count minus one: 3 rows give 2
    // and an empty or null result set gives -1.
    long result = -1;
    if (rs != null) {
      ResultSetMetaData metaData = rs.getMetaData();
      int count = metaData.getColumnCount();

      while (rs.next()) {
        for(int j=1; j<=count; j++) {
          Object object = rs.getObject(j);
          // Null cells are skipped, so a null column leaves no property rather than one with a
          // null value.
          if (object != null) {
            String name = constructPropertyName(pre, metaData.getColumnName(j), rs.getRow());
            context.setProperty(name, object);
          }
        }
        ++result;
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
        for(int j=1; j<=count; j++) {
          Object object = rs.getObject(j);
          if (object != null) {
            String name = constructPropertyName(pre, metaData.getColumnName(j), rs.getRow());
            // Values are stored as strings, because request parameters hold text.
            request.addParam(name, object.toString());
          }
        }
        ++result;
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
        for(int j=1; j<=count; j++) {
          Object object = rs.getObject(j);
          if (object != null) {
            String name = constructPropertyName(pre, metaData.getColumnName(j), rs.getRow());
            doc.addField(name, object);
            // Hints derived from each value's type are stored alongside the field under the same
            // name.
            Set<String> hints = PipelineHints.getHints(object);
            doc.addHints(name, hints);
          }
        }
        ++result;
      }
    }
    return result;
  }

  private String constructPropertyName(String pre, String colName, int rowId) {
    // Prefix "q", column "name", row 1 gives "q_name_1"; a null prefix gives "name_1".
    return ((pre != null) ? (pre + "_") : "") + colName + "_" + rowId;
  }
}
