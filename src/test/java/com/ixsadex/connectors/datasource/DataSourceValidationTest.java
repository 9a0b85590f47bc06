/*
 * Checks that the validator flags the missing select statement as a required-value error on its
 * properties field, then accepts the same datasource once the statement is set and returns the
 * validated properties.
 */
package com.ixsadex.connectors.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.dih.JDBCType;
import com.ixsadex.connectors.dih.config.JdbcConfig;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;

import org.junit.Test;

/**
 * A JDBC datasource without its required select statement is refused by the validator the
 * connectors run on every datasource they are given.
 */
public class DataSourceValidationTest {

  @Test
  public void datasourceMissingRequiredPropertyIsRefused() throws Exception {
    DataSourceTypeValidator validator = new DataSourceTypeValidator();
    // Only the jdbc type is registered, so a datasource of type "jdbc" is checked against
    // JDBCType's rules.
    validator.registerDataSourceType("jdbc", new JDBCType(new ConnectorManagerController(), null));

    DataSource ds = new DataSource("shop-db", "lucid.jdbc", "jdbc");
    ds.setProperty("url", "jdbc:postgresql://localhost/shop");
    try {
      validator.validate(ds, true);
      fail("a datasource without " + JdbcConfig.SQL_SELECT_STATEMENT + " was accepted");
    } catch (DatasourceValidationException e) {
      // The error must match both its field path (the property name prefixed with "properties.")
      // and its error code, so an error on some other field does not pass; the errors' text
      // becomes the failure message.
      assertTrue(e.getErrors().toString(), e.getErrors().stream().anyMatch(err ->
          ("properties." + JdbcConfig.SQL_SELECT_STATEMENT).equals(err.field) && "value.required".equals(err.error)));
    }

    ds.setProperty(JdbcConfig.SQL_SELECT_STATEMENT, "SELECT id, name FROM product");
    // Access verification is turned off before the second validation because the url names a
    // database the test never starts.
    ds.setProperty("verify_access", false);
    // The returned object carries the validated properties, and the select statement comes back
    // unchanged.
    assertEquals("SELECT id, name FROM product", validator.validate(ds, true).getString(JdbcConfig.SQL_SELECT_STATEMENT));
  }
}
