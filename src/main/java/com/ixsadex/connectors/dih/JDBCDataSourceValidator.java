/*
 * Validates a JDBC datasource's properties in two stages: validate checks the values themselves
 * without touching a database, and testImport loads the uploaded driver jars into a throwaway
 * class loader, connects and fetches one row. Both return a list of ValidationError that is empty
 * when every check passes, with "properties.<name>" paths. text normalizes every property read, so
 * blank values count as missing. testImport turns driver, connection and query failures into
 * errors, and its temporary jar directory is removed on every exit.
 */
package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.dih.config.JdbcConfig;
import com.ixsadex.connectors.dih.driver.DriverContext;
import com.ixsadex.connectors.dih.driver.JDBCDriverSource;
import com.ixsadex.connectors.manager.ConnectorManagerController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.apache.commons.io.FileUtils;

/**
 * Checks of a JDBC datasource beyond its schema: the statements it needs, and a test connection
 * that runs the select statement for one row with the uploaded drivers.
 */
public final class JDBCDataSourceValidator {

  private JDBCDataSourceValidator() {
  }

  /** The select statement must be a SELECT; delta imports need both delta queries and the primary key. */
  public static List<ValidationError> validate(Map<String, Object> properties) {
    List<ValidationError> errors = new ArrayList<>();
    String select = text(properties.get(JdbcConfig.SQL_SELECT_STATEMENT));
    // This is a case-insensitive prefix test on the trimmed statement: " SELECT a FROM t" passes,
    // while "with x as (...) select" fails.
    if (select == null || !select.toLowerCase(Locale.ROOT).startsWith("select")) {
      errors.add(new ValidationError("properties." + JdbcConfig.SQL_SELECT_STATEMENT, select,
          "The SQL statement must be a SELECT statement"));
    }
    String deltaQuery = text(properties.get(JdbcConfig.DELTA_SQL_QUERY));
    String deltaImport = text(properties.get(JdbcConfig.DELTA_IMPORT_QUERY));
    // The two delta queries go together: if only one is set, the error names the missing one; if
    // neither is set, there is no error.
    if ((deltaQuery == null) != (deltaImport == null)) {
      String missing = deltaQuery == null ? JdbcConfig.DELTA_SQL_QUERY : JdbcConfig.DELTA_IMPORT_QUERY;
      errors.add(new ValidationError("properties." + missing, null, "value.required"));
    }
    // The primary key is required only when a delta query is set.
    if (deltaQuery != null && text(properties.get(JdbcConfig.PRIMARY_KEY)) == null) {
      errors.add(new ValidationError("properties." + JdbcConfig.PRIMARY_KEY, null, "value.required"));
    }
    return errors;
  }

  /**
   * Connects with the uploaded driver jars (the configured driver class, or any driver the jars
   * register that accepts the URL) and fetches one row of the select statement.
   */
  public static List<ValidationError> testImport(ConnectorManagerController controller, JDBCDriverSource drivers,
                                                 Map<String, Object> properties) {
    List<ValidationError> errors = new ArrayList<>();
    String url = text(properties.get("url"));
    File tmpDir = null;
    try {
      // The jars are copied to a fresh temp directory because URLClassLoader needs URLs. Names are
      // cut to their last path component, so a later driver with the same file name replaces an
      // earlier one.
      tmpDir = Files.createTempDirectory("jdbc-drivers").toFile();
      List<URL> jars = new ArrayList<>();
      for (DriverContext driver : drivers.getAll(null)) {
        File jar = new File(tmpDir, new File(driver.getName()).getName());
        try (InputStream in = driver.getInputStream()) {
          Files.copy(in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        jars.add(jar.toURI().toURL());
      }
      // The parent is this class's loader, so classes already present there are found there first;
      // closing the loader at the end of the block releases the jars before finally deletes them.
      try (URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), JDBCDataSourceValidator.class.getClassLoader())) {
        Driver driver = findDriver(loader, properties, url);
        if (driver == null) {
          errors.add(new ValidationError("properties." + JdbcConfig.DRIVER, text(properties.get(JdbcConfig.DRIVER)),
              "No JDBC driver accepts the URL " + url));
          return errors;
        }
        // username maps to the JDBC "user" property; blank credentials are left out rather than
        // sent empty.
        Properties info = new Properties();
        if (text(properties.get("username")) != null) {
          info.setProperty("user", text(properties.get("username")));
        }
        if (text(properties.get("password")) != null) {
          info.setProperty("password", text(properties.get("password")));
        }
        // Driver.connect returns null for a URL it does not handle, which is reported apart from a
        // failed connection.
        try (Connection connection = driver.connect(url, info)) {
          if (connection == null) {
            errors.add(new ValidationError("properties.url", url, "The driver did not accept the URL"));
            return errors;
          }
          try (Statement statement = connection.createStatement()) {
            // setMaxRows(1) plus a single next() limits the test to one row; an empty result still
            // passes.
            statement.setMaxRows(1);
            try (ResultSet rs = statement.executeQuery(text(properties.get(JdbcConfig.SQL_SELECT_STATEMENT)))) {
              rs.next();
            }
          } catch (SQLException e) {
            errors.add(new ValidationError("properties." + JdbcConfig.SQL_SELECT_STATEMENT,
                properties.get(JdbcConfig.SQL_SELECT_STATEMENT), "The select statement failed: " + e.getMessage(), e));
          }
        } catch (SQLException e) {
          // Errors from connect, or from closing the connection, are reported against the URL.
          errors.add(new ValidationError("properties.url", url, "Could not connect: " + e.getMessage(), e));
        }
      }
    } catch (IOException | ReflectiveOperationException | SQLException | RuntimeException e) {
      // Anything else lands here, such as a driver class that is missing or not a Driver, an I/O
      // error while copying jars, or a driver throwing at runtime, and it is reported against the
      // driver property.
      errors.add(new ValidationError("properties." + JdbcConfig.DRIVER, text(properties.get(JdbcConfig.DRIVER)),
          "Could not load the JDBC driver: " + e.getMessage(), e));
    } finally {
      FileUtils.deleteQuietly(tmpDir);
    }
    return errors;
  }

  private static Driver findDriver(ClassLoader loader, Map<String, Object> properties, String url)
      throws ReflectiveOperationException, SQLException {
    // An explicit driver class wins, the manually uploaded driver name is the fallback, and only
    // with neither are the drivers the jars register asked in order for the first that accepts the
    // URL. An explicit class is not asked acceptsURL, so a mismatch shows up later as a null
    // connection.
    String driverClass = text(properties.get(JdbcConfig.DRIVER));
    if (driverClass == null) {
      driverClass = text(properties.get(JdbcConfig.MANUALLY_UPLOADED_DRIVER));
    }
    if (driverClass != null) {
      return (Driver) Class.forName(driverClass, true, loader).getDeclaredConstructor().newInstance();
    }
    for (Driver d : ServiceLoader.load(Driver.class, loader)) {
      if (d.acceptsURL(url)) {
        return d;
      }
    }
    return null;
  }

  private static String text(Object value) {
    // Null, empty and blank values all map to null, so callers test only for null; other values
    // are trimmed, and non-strings go through toString.
    return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
  }
}
