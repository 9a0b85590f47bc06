/*
 * Streams the rows of a JDBC ResultSet as a JSON array with one object per row, using column
 * labels as field names. The constructor captures the statement and connection behind the result
 * set, and tuplesToJson closes all three in finally, so a provider serves a single call. Column
 * labels and SQL types are read once from the metadata, and then each value is written by a branch
 * chosen by its SQL type. A SQLException while reading one column is logged and only that column
 * is skipped, whereas one from the metadata or from advancing rows becomes an IOException.
 */
package com.ixsadex.apollo.catalog;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ixsadex.apollo.common.models.catalog.TupleProvider;
import com.ixsadex.apollo.common.util.DateUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcResultSetTupleProvider implements TupleProvider {

  static final Logger log = LoggerFactory.getLogger(JdbcResultSetTupleProvider.class);

  /**
   * These fields are owned by this provider and are closed at the end of tuplesToJson.
   */
  protected Connection conn;
  protected Statement stmt;
  protected ResultSet rs;
  protected ObjectMapper objectMapper;

  public JdbcResultSetTupleProvider(ObjectMapper objectMapper, ResultSet rs) {
    this.objectMapper = objectMapper;
    this.rs = rs;
    // Failing here surfaces a detached or closed result set at construction instead of part-way
    // through writing JSON.
    try {
      this.stmt = rs.getStatement();
      this.conn = stmt.getConnection();
    } catch (SQLException sqlExc) {
      throw new IllegalStateException("Cannot get connection/statement from ResultSet due to: " + sqlExc, sqlExc);
    }
  }

  @Override
  public void tuplesToJson(JsonGenerator jgen, SerializerProvider provider) throws IOException {

    final boolean isDebug = log.isDebugEnabled();
    try {
      final ResultSetMetaData rsmd = rs.getMetaData();
      final int numColumns = rsmd.getColumnCount();

      // The arrays are zero-based while JDBC columns start at 1, hence the i + 1 used throughout.
      String[] columnNames = new String[numColumns];
      int[] columnTypes = new int[numColumns];

      // The type summary is built only when debug logging is on, so non-debug runs do no string
      // work.
      StringBuilder sb = isDebug ? new StringBuilder() : null;
      for (int i=0; i < columnNames.length; i++) {
        columnNames[i] = rsmd.getColumnLabel(i + 1);
        columnTypes[i] = rsmd.getColumnType(i + 1);
        if (isDebug) {
          if (i > 0) sb.append(", ");
          sb.append(columnNames[i]).append(": ").append(columnTypes[i]);
        }
      }

      if (isDebug) {
        log.debug("Transforming JDBC ResultSet into JSON using columns: " + sb.toString());
      }

      jgen.writeStartArray();
      // The row counter is 1-based and is used only in the per-column failure messages.
      int row = 0;
      while (rs.next()) {
        ++row;
        jgen.writeStartObject();
        for (int i=0; i < columnNames.length; i++) {
          int jdbcColumnIndex = i+1;

          try {
            switch (columnTypes[i]) {

              case Types.NVARCHAR:
              case Types.LONGNVARCHAR:
              case Types.VARCHAR:
              case Types.LONGVARCHAR:
                String str = rs.getString(jdbcColumnIndex);
                if (!rs.wasNull() && str != null) {
                  jgen.writeFieldName(columnNames[i]);
                  jgen.writeString(str);
                }
                break;
              case Types.INTEGER:
                // INTEGER is read as an int and widened to long. wasNull is needed because getInt
                // returns 0 for SQL NULL, which would otherwise be written as 0 instead of
                // omitting the field.
                long l = rs.getInt(jdbcColumnIndex);
                if (!rs.wasNull()) {
                  jgen.writeFieldName(columnNames[i]);
                  jgen.writeNumber(l);
                }
                break;
              case Types.SMALLINT:
              case Types.TINYINT:
                // SMALLINT and TINYINT are both read through getShort.
                long s = rs.getShort(jdbcColumnIndex);
                if (!rs.wasNull()) {
                  jgen.writeFieldName(columnNames[i]);
                  jgen.writeNumber(s);
                }
                break;
              case Types.BOOLEAN:
              case Types.BIT:
                // getBoolean returns false for NULL, so wasNull decides whether the field is
                // written at all.
                boolean b = rs.getBoolean(jdbcColumnIndex);
                if (!rs.wasNull()) {
                  jgen.writeFieldName(columnNames[i]);
                  jgen.writeBoolean(b);
                }
                break;
              case Types.BIGINT:
                long lng = rs.getLong(jdbcColumnIndex);
                if (!rs.wasNull()) {
                  jgen.writeFieldName(columnNames[i]);
                  jgen.writeNumber(lng);
                }
                break;
              case Types.FLOAT:
              case Types.DOUBLE:
              case Types.REAL:
                double dbl = rs.getDouble(jdbcColumnIndex);
                if (!rs.wasNull()) {
                  jgen.writeFieldName(columnNames[i]);
                  jgen.writeNumber(dbl);
                }
                break;
              case Types.NUMERIC:
              case Types.DECIMAL:
                // The numeric, date and timestamp branches read the value before writing the
                // field name, without a wasNull check.
                BigDecimal dec = rs.getBigDecimal(jdbcColumnIndex);
                jgen.writeFieldName(columnNames[i]);
                jgen.writeNumber(dec);
                break;
              case Types.DATE:
                Date dt = rs.getDate(jdbcColumnIndex);
                jgen.writeFieldName(columnNames[i]);
                jgen.writeString(DateUtils.solrFormat(dt));
                break;
              case Types.TIMESTAMP:
                Timestamp ts = rs.getTimestamp(jdbcColumnIndex);
                jgen.writeFieldName(columnNames[i]);
                jgen.writeString(DateUtils.solrFormat(ts));
                break;
              case Types.ARRAY:
                // A String value of "[1,2]" is parsed into a List and written as [1,2], "abc" is
                // written as ["abc"], and a blank string omits the field. Other objects go to
                // Jackson's default serialization.
                Object array = rs.getObject(jdbcColumnIndex);
                if (array != null) {
                  // a string value may hold a JSON representation of the array
                  if (array instanceof String) {
                    String arrayStr = ((String) array).trim();
                    if (!arrayStr.isEmpty()) {
                      jgen.writeFieldName(columnNames[i]);
                      if (arrayStr.startsWith("[") && arrayStr.endsWith("]")) {
                        provider.defaultSerializeValue(objectMapper.readValue(arrayStr, List.class), jgen);
                      } else {
                        // otherwise wrap the string as a single-element array
                        jgen.writeStartArray();
                        provider.defaultSerializeValue(arrayStr, jgen);
                        jgen.writeEndArray();
                      }
                    }
                  } else {
                    jgen.writeFieldName(columnNames[i]);
                    provider.defaultSerializeValue(array,jgen);
                  }
                }
                break;
              case Types.BINARY:
              case Types.VARBINARY:
              case Types.LONGVARBINARY:
                // A null byte array means SQL NULL, and the field is omitted. writeBinary emits
                // the bytes as a base64 string.
                byte[] bytes = rs.getBytes(jdbcColumnIndex);
                if (bytes != null) {
                  jgen.writeFieldName(columnNames[i]);
                  jgen.writeBinary(bytes);
                }
                break;
              case Types.BLOB:
                Blob blob = rs.getBlob(jdbcColumnIndex);
                if (!rs.wasNull()) {
                  try {
                    // LOB positions start at 1, and the whole content is read into memory at once.
                    byte[] blobBytes = blob.getBytes(1, (int) blob.length());
                    jgen.writeFieldName(columnNames[i]);
                    jgen.writeBinary(blobBytes);
                  } finally {
                    // The LOB is freed once its content has been written or has failed.
                    blob.free();
                  }
                }
                break;
              case Types.CLOB:
                // Handled like BLOB above, but the content is written as a JSON string.
                Clob clob = rs.getClob(jdbcColumnIndex);
                if (!rs.wasNull()) {
                  try {
                    String clobStr = clob.getSubString(1, (int) clob.length());
                    jgen.writeFieldName(columnNames[i]);
                    jgen.writeString(clobStr);
                  } finally {
                    clob.free();
                  }
                }
                break;
              case Types.STRUCT:
                // STRUCT, DISTINCT and REF throw RuntimeException, which the SQLException handler
                // below does not catch. Serialization stops, but finally still closes the
                // resources.
                throw new RuntimeException("JSON serializer not yet implemented for SQL type STRUCT ("+columnTypes[i]+")");
              case Types.DISTINCT:
                throw new RuntimeException("JSON serializer not yet implemented for SQL type DISTINCT ("+columnTypes[i]+")");

              case Types.REF:
                throw new RuntimeException("JSON serializer not yet implemented for SQL type REF ("+columnTypes[i]+")");

              // all other types use the default serializer
              default:
                // Every other SQL type is read as an Object and left to Jackson's default
                // serialization, with nulls omitted.
                Object obj = rs.getObject(jdbcColumnIndex);
                if (!rs.wasNull() && obj != null) {
                  jgen.writeFieldName(columnNames[i]);
                  provider.defaultSerializeValue(obj, jgen);
                }
                break;
            }
          } catch (SQLException innerSqlExc) {
            // The failing column is left out of this row and the loop goes on with the next
            // column. The stack trace is logged only at debug level.
            if (isDebug) {
              log.debug("Failed to get value for " + columnNames[i] + " at row " + row + " due to: " + innerSqlExc, innerSqlExc);
            } else {
              log.warn("Failed to get value for " + columnNames[i] + " at row " + row + " due to: " + innerSqlExc);
            }
          }
        } // end for each column
        jgen.writeEndObject();
      }
      jgen.writeEndArray();

    } catch (SQLException e) {
      log.error("Failed to process JDBC ResultSet due to: " + e, e);
      // The error is wrapped so it matches the IOException signature of tuplesToJson. The output
      // may already hold a partial array.
      throw new IOException(e);
    } finally {
      // Closing runs result set, then statement, then connection, and each close error is ignored
      // so the later closes still run.
      if (rs != null)
        try {
          rs.close();
        } catch (Exception ignore) {
        }

      if (stmt != null)
        try {
          stmt.close();
        } catch (Exception ignore) {
        }

      if (conn != null) {
        // The connection's string form is captured before closing so it can still be logged
        // afterwards.
        String connStr = conn.toString();
        try {
          conn.close();
          log.debug("Returned {} to the pool.", connStr);
        } catch (Exception ignore) {
        }
      }
    }
  }
}
