/*
 * Handles the JDBC side of pipeline query stages. It borrows connections from the injected
 * DataSourceProvider, binds named values into prepared statements, applies optional row and fetch
 * limits, and copies result rows into a Context, a Request or a PipelineDocument. Values are bound
 * by position, in the order of the key list. Each result column becomes an entry named
 * prefix_column_row, so several rows can sit side by side under one prefix.
 */
package com.ixsadex.apollo.blob.sql;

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

import javax.inject.Inject;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SQLHelper {
    private static transient Logger log = LoggerFactory.getLogger(SQLHelper.class);

    public static final String ROWS_RETRIEVED_KEY = "rows_retrieved";

    private final DataSourceProvider dataSourceProvider;

    @Inject
    public SQLHelper(DataSourceProvider dataSourceProvider) {
        this.dataSourceProvider = dataSourceProvider;
    }
    
    /**
     * The connection comes from the cached pool for this descriptor, and callers must close it to
     * return it to the pool; if the provider returns null, this method also returns null.
     */
    public Connection getConnection(DataSourceDescriptor dsd) throws ExecutionException, SQLException {
        BasicDataSource ds = dataSourceProvider.get(dsd);
        if (ds != null) {
            return ds.getConnection();
        }
        
        return null;
    }

    /**
     * Each key is looked up as a request parameter, then a header, then a context property, and
     * the first non-null value fills the next placeholder, starting at JDBC index 1. A key found
     * nowhere aborts with an SQLException naming the placeholder index and key, and any earlier
     * placeholders stay set.
     */
    public void bindStatement(PreparedStatement stmt, List<String> keys, Context context, QueryRequestAndResponse reqRsp) throws SQLException {
        if (stmt != null && keys != null) {
            int i = 1;
            for (String key : keys) {
                Object param = reqRsp.request.getFirstParam(key);
                if (param == null) {
                    param = reqRsp.request.getHeaders().getFirst(key);
                }
                if (param == null) {
                    param = context.getProperty(key);
                }
                if (param != null) {
                    stmt.setObject(i, param);
                    i++;
                } else {
                    throw new SQLException("Unable to bind PreparedStatement variables: " + i + " key: " + key);
                }
            }
        }
    }

    /**
     * Context properties take precedence over document fields here, the reverse of the request
     * variant's order. Strings are trimmed before binding, so a field value of " 42 " is bound as
     * "42"; other types go through setObject unchanged.
     */
    public void bindStatement(PreparedStatement stmt, List<String> keys, Context context, PipelineDocument doc) throws SQLException {
        if (stmt != null && keys != null) {
            int i = 1;
            for (String key : keys) {
                Object param = context.getProperty(key);
                if (param == null) {
                    param = doc.getFirstFieldValue(key);
                }
                if (param != null && param instanceof String) {
                    stmt.setString(i, param.toString().trim());
                    i++;
                } else if (param != null) {
                    stmt.setObject(i, param);
                    i++;
                } else {
                    throw new SQLException("Unable to bind PreparedStatement variables: " + i + " key: " + key);
                }
            }
        }
    }

    /**
     * Sets max rows only if non -1
     *
     * @param stmt the Statement
     * @param rows the max rows
     * @throws SQLException
     */
    public void setRows(Statement stmt, int rows) throws SQLException {
        if (rows != -1) {
            stmt.setMaxRows(rows);
        }
    }

    /**
     * Sets fetch size only if non -1
     *
     * @param stmt the Statement
     * @param size the fetch size
     * @throws SQLException
     */
    public void setFetchSize(Statement stmt, int size) throws SQLException {
        if (size != -1) {
            stmt.setFetchSize(size);
        }
    }

    /**
     * Returns one less than the number of rows read: -1 for a null or empty result set, and 2 for
     * three rows. Null column values are skipped, so no property is set under their names.
     */
    public long addResultsToContext(ResultSet rs, String pre, Context context) throws SQLException {
        long result = -1;
        if (rs != null) {
            ResultSetMetaData metaData = rs.getMetaData();
            int count = metaData.getColumnCount();
            while (rs.next()) {
                for (int j = 1; j <= count; j++) {
                    Object object = rs.getObject(j);
                    if (object != null) {
                        // With prefix "user", column ID and the first row, the property name is
                        // user_ID_1.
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
                        // Request parameters hold strings, so each value is converted with
                        // toString.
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
                        String fieldName = constructPropertyName(pre, metaData.getColumnName(j), rs.getRow());
                        doc.addField(fieldName, object);
                        // Hints computed from the value are attached under the same field name as
                        // the value.
                        Set<String> hints = PipelineHints.getHints(object);
                        doc.addHints(fieldName, hints);
                    }
                }
                result++;
            }

        }
        return result;
    }

    private String constructPropertyName(String pre, String colName, int rowId) {
        // A null prefix drops both the prefix and its underscore, giving ID_1 rather than
        // null_ID_1; rowId comes from ResultSet.getRow, which numbers rows from 1.
        return (pre != null ? pre + "_" : "") + colName + "_" + rowId;
    }
}
