/*
 * Streams an H2 result set through JdbcResultSetTupleProvider as a JSON array and checks that a
 * NULL binary cell is left out of its row while the rest still stream.
 */
package com.ixsadex.apollo.catalog;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

public class JdbcResultSetTupleProviderTest {

  @Test
  public void nullBinaryCellIsLeftOutAndTheRowsStillStream() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    Connection conn = DriverManager.getConnection("jdbc:h2:mem:tuples");
    Statement stmt = conn.createStatement();
    stmt.execute("CREATE TABLE t (id INT, data VARBINARY(10))");
    // Row 1 has a NULL binary cell and row 2 the bytes 01 02, which come out as the Base64 text
    // AQI=.
    stmt.execute("INSERT INTO t VALUES (1, NULL), (2, X'0102')");

    StringWriter out = new StringWriter();
    try (JsonGenerator jgen = mapper.getFactory().createGenerator(out)) {
      new JdbcResultSetTupleProvider(mapper, stmt.executeQuery("SELECT id, data FROM t ORDER BY id"))
          .tuplesToJson(jgen, mapper.getSerializerProviderInstance());
    }

    // Keys use H2's upper-case column names, and row 1 carries only ID.
    assertEquals("[{\"ID\":1},{\"ID\":2,\"DATA\":\"AQI=\"}]", out.toString());
  }
}
