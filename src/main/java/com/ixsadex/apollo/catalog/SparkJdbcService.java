/*
 * Runs SQL against a Fusion SQL engine over JDBC through a pooled DataSource that is built lazily.
 * The first openConnection goes through getJdbcDataSource, which reads the driver, user, pool
 * size, wait time and URL from configuration, loads the driver class and builds a commons-dbcp2
 * pool. The jdbcDataSource field holds that pool until resetJdbcConnection or an auth failure sets
 * it to null, and the next call then rebuilds it, possibly against a different randomly chosen
 * URL. executeStatement and select handle errors the same way: a root cause with an HTTP 401
 * message drops the pool and raises AccessDeniedException, a socket-type error drops the pool and
 * retries once, and any other error is rethrown. Resources are closed in finally blocks.
 */
package com.ixsadex.apollo.catalog;

import com.google.common.base.Throwables;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.FusionSqlConfig;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.spark.sql.FusionSqlStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.ConnectException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.AbandonedConfig;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.solr.util.RTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for working with Fusion SQL over JDBC.
 */
@AutoBindSingleton
@Singleton
public class SparkJdbcService {

  private static final Logger log = LoggerFactory.getLogger(SparkJdbcService.class);

  protected static final String DEFAULT_JDBC_DRIVER = "org.apache.hive.jdbc.HiveDriver";
  /**
   * Used when catalog.jdbc.url is not configured and no Fusion SQL instance is registered in the
   * store.
   */
  protected static final String DEFAULT_JDBC_URL = "jdbc:hive2://localhost:8768/default?hive.server2.transport.mode=http;hive.server2.thrift.http.path=fusion";

  /**
   * Built on first use by getJdbcDataSource and set back to null by resetJdbcConnection or an auth
   * failure; every write happens while holding the instance lock.
   */
  protected PoolingDataSource jdbcDataSource;
  protected String driverName;
  protected String jdbcUrl;
  protected String jdbcUser;
  /**
   * In seconds, not milliseconds: openConnection passes it to Future.get with TimeUnit.SECONDS.
   */
  protected int maxWaitForOpenConnection;
  protected int maxPoolSize;

  /**
   * Lets a caller that holds only the ResultSet release its statement and connection too. Both are
   * looked up before rs.close(), because JDBC getters may throw once the result set is closed.
   * Each step swallows its own exception, so one failing close does not stop the rest.
   */
  public static final void closeJdbcResources(ResultSet rs) {
    Statement stmt = null;
    try {
      stmt = rs.getStatement();
    } catch (Exception ignore){}

    Connection conn = null;
    if (stmt != null) {
      try {
        conn = stmt.getConnection();
      } catch (Exception ignore){}
    }

    try {
      rs.close();
    } catch (Exception ignore){}

    if (stmt != null) {
      try {
        stmt.close();
      } catch (Exception ignore){}
    }

    if (conn != null) {
      // Captured before close so the debug message can still name the connection afterwards.
      String connStr = conn.toString();
      try {
        conn.close();
        log.debug("Returned {} to the pool.", connStr);
      } catch (Exception ignore){}
    }
  }

  private final ConfigurationComponent configurationComponent;
  private final StringDecryptor decryptor;
  private final FusionSqlStore fusionSqlStore;

  @Inject
  public SparkJdbcService(ConfigurationComponent configurationComponent, StringDecryptor decryptor, FusionSqlStore fusionSqlStore) {
    this.configurationComponent = configurationComponent;
    this.decryptor = decryptor;
    this.fusionSqlStore = fusionSqlStore;
  }

  /**
   * Called only from getJdbcDataSource while the pool is null, so changed settings take effect
   * only after a reset. Defaults are a pool of 30, a 30-second wait and no user.
   */
  protected void readJdbcConfigurationSettings() {

    driverName = configurationComponent.getString("catalog.jdbc.driver", DEFAULT_JDBC_DRIVER);
    jdbcUser = configurationComponent.getString("catalog.jdbc.user", null);
    maxPoolSize = configurationComponent.getInt("catalog.jdbc.max_pool_size", 30);
    maxWaitForOpenConnection = configurationComponent.getInt("catalog.jdbc.max_wait_open", 30);

    // An explicitly configured URL wins; otherwise pick a random registered Fusion SQL instance
    if (configurationComponent.getConfiguration().containsKey("catalog.jdbc.url")) {
      jdbcUrl = configurationComponent.getString("catalog.jdbc.url", DEFAULT_JDBC_URL);
    } else {
      // A new Random picks an index from 0 to size-1, for example one of 0, 1 or 2 for three
      // registered instances, so each rebuild of the pool may land on a different instance.
      if (!fusionSqlStore.listItems().isEmpty()) {
        List<FusionSqlConfig> items = fusionSqlStore.getItems();
        jdbcUrl = items.get(new Random().nextInt(items.size())).getUrl();
      } else {
        jdbcUrl = DEFAULT_JDBC_URL;
      }
    }

    log.info("Spark JDBC service configured with: driver={}, url={}, user={}, maxPoolSize={}",
      driverName, jdbcUrl, jdbcUser, maxPoolSize);
  }

  /**
   * Runs the caller's load statement, then, if asked, CACHE TABLE for the same name as a second
   * statement. Each statement goes through executeStatement and may use its own pooled connection,
   * and the logged time covers both.
   */
  public void createTempTable(String tempTableName, String loadTableStmt, boolean cacheIt) throws Exception {
    final RTimer timer = new RTimer();
    executeStatement(loadTableStmt);
    if (cacheIt) {
      executeStatement("CACHE TABLE "+tempTableName);
    }
    log.info("Temp table {} registered, took {} ms", tempTableName, timer.getTime());
  }

  public void executeStatement(String sql) throws Exception {
    Connection jdbcConn = null;
    Statement stmt = null;
    try {
      jdbcConn = openConnection();
      stmt = jdbcConn.createStatement();
      stmt.execute(sql);
    } catch (Exception exc) {
      // The resources are closed and the locals set to null here so the finally block does not
      // close them a second time.
      if (checkForAuthError(exc)) {
        safeCloseJdbcResources(null, stmt, jdbcConn);
        stmt = null;
        jdbcConn = null;

        // Reset the DataSource
        synchronized (this) {
          try {
            jdbcDataSource.close();
          } catch (Exception ignore) {/* safe to ignore as we will recreate anyway */}
          jdbcDataSource = null;
        }

        // Inform the client
        log.error("User " + jdbcUser + " is not allowed to open a JDBC connection to Fusion SQL engine at " + jdbcUrl +
          "! Check the 'catalog.jdbc.user' and 'catalog.jdbc.pass' configuration options configured for this Fusion instance.", exc);

        throw new AccessDeniedException("Not allowed to open a JDBC connection to the Fusion SQL engine! Check api.log for more details.");

      } else if (checkForNetworkError(exc)) {
        // Only one retry, on a fresh pool. An error thrown during the retry is not caught by this
        // handler and propagates, and the finally block closes the retry's statement and
        // connection.
        safeCloseJdbcResources(null, stmt, jdbcConn);
        resetJdbcConnection();
        log.warn("Re-trying SQL statement {} after resetting the JDBC Connection pool.", sql);

        jdbcConn = openConnection();
        stmt = jdbcConn.createStatement();
        stmt.execute(sql);
        return;
      } else
        throw exc;
    } finally {
      safeCloseJdbcResources(null, stmt, jdbcConn);
    }
  }

  /**
   * Callback for select: it is called once per row, with the cursor on that row and a row number
   * starting at 1.
   */
  @FunctionalInterface
  public interface ResultSetProcessor {
    void process(ResultSet rs, long rowNum) throws SQLException;
  }

  /**
   * Binds params by position, runs the query and passes each row to the processor, then closes
   * everything. The processor must therefore copy what it needs and not keep the ResultSet.
   */
  public void select(String sql, ResultSetProcessor processor, Object... params)
      throws Exception {

    Connection jdbcConn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long rowCnt = 0L;
    try {
      jdbcConn = openConnection();
      stmt = prepareStatement(jdbcConn, sql, params);
      rs = stmt.executeQuery();
      while (rs.next()) {
        processor.process(rs, ++rowCnt);
      }
    } catch (Exception exc) {
      if (checkForAuthError(exc)) {
        safeCloseJdbcResources(rs, stmt, jdbcConn);
        stmt = null;
        jdbcConn = null;

        // Reset the DataSource
        synchronized (this) {
          try {
            jdbcDataSource.close();
          } catch (Exception ignore) {/* safe to ignore as we will recreate anyway */}
          jdbcDataSource = null;
        }

        // Inform the client
        log.error("User " + jdbcUser + " is not allowed to open a JDBC connection to Fusion SQL engine at " + jdbcUrl +
          "! Check the 'catalog.jdbc.user' and 'catalog.jdbc.pass' configuration options configured for this Fusion instance.", exc);

        throw new AccessDeniedException("Not allowed to open a JDBC connection to the Fusion SQL engine! Check api.log for more details.");

      } else if (checkForNetworkError(exc)) {
        safeCloseJdbcResources(rs, stmt, jdbcConn);
        resetJdbcConnection();
        log.warn("Re-trying SQL statement {} after resetting the JDBC Connection pool.", sql);

        // The retry reruns the query from the start and restarts numbering at 1, so a processor
        // that saw rows before the network error sees them again.
        rowCnt = 0L;
        jdbcConn = openConnection();
        stmt = prepareStatement(jdbcConn, sql, params);
        rs = stmt.executeQuery();
        while (rs.next()) {
          processor.process(rs, ++rowCnt);
        }
      } else
        throw exc;
    } finally {
      safeCloseJdbcResources(rs, stmt, jdbcConn);
    }
  }

  /**
   * Parameters bind to placeholders in order starting at index 1. For example, params ("a", 5) set
   * the first ? to "a" and the second to 5, each using setObject's type mapping. With no params
   * the statement is returned unbound.
   */
  protected PreparedStatement prepareStatement(Connection jdbcConn, String sql, Object... params)
      throws SQLException {
    PreparedStatement stmt = jdbcConn.prepareStatement(sql);
    int cnt = 0;
    for (Object param : params)
      stmt.setObject(++cnt, param);
    return stmt;
  }

  /**
   * Opens a JDBC connection to Fusion SQL.
   */
  public Connection openConnection() throws Exception {

    long startMs = System.currentTimeMillis();

    // Get a new jdbc connection from the pool, waiting at most maxWaitForOpenConnection seconds
    final DataSource ds = getJdbcDataSource();
    // The connection is fetched on a separate thread so the wait can be capped at
    // maxWaitForOpenConnection seconds. A new executor is made for each call, and shutdown lets
    // its thread end after this one task.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<Connection> future = executor.submit(() -> ds.getConnection());
    executor.shutdown();
    Connection conn;
    try {
      conn = future.get(maxWaitForOpenConnection, TimeUnit.SECONDS);
    } catch (TimeoutException te) {
      // Return a connection that arrives after the wait has expired back to the pool.
      Thread closer = new Thread(() -> {
        try {
          future.get().close();
        } catch (Exception ignore) {}
      });
      closer.setDaemon(true);
      closer.start();
      throw te;
    }

    long diffMs = System.currentTimeMillis() - startMs;
    // Only opens slower than 200 ms are logged, which keeps routine pool hits out of the info log.
    if (diffMs > 200L) {
      log.info("Opened JDBC connection to {} as user {}, took {} ms", jdbcUrl, jdbcUser, diffMs);
    }

    return conn;
  }

  /**
   * Synchronized so that concurrent first callers build a single pool. The null check and the
   * creation hold the same lock that the reset paths use.
   */
  protected synchronized DataSource getJdbcDataSource() throws Exception {
    if (jdbcDataSource == null) {
      readJdbcConfigurationSettings();

      // Preload the class ...
      try {
        Class clazz = Class.forName(driverName);
        log.info("Loaded JDBC driver '" + driverName + "' from: " + clazz.getProtectionDomain().getCodeSource().getLocation());
      } catch (Exception e) {
        // did our best -- this isn't a critical error and if we cannot load, then the connect will fail anyway
        log.error("Failed to load JDBC driver " + driverName + " due to: " + e, e);
      }

      jdbcDataSource = setupDataSource(jdbcUrl, jdbcUser);
    }
    return jdbcDataSource;
  }

  /**
   * Without a user, the factory gets only the URL and no password is read from configuration.
   */
  protected synchronized PoolingDataSource setupDataSource(String connectURI, String jdbcUser) {
    DriverManagerConnectionFactory factory = null;
    if (jdbcUser != null) {
      factory = new DriverManagerConnectionFactory(connectURI, jdbcUser, readSecurePassFromConfig());
    } else {
      factory = new DriverManagerConnectionFactory(connectURI, null);
    }
    // The pool is attached afterwards through setPool, because the factory and the pool each need
    // a reference to the other.
    PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory((ConnectionFactory) factory, null);

    GenericObjectPoolConfig config = new GenericObjectPoolConfig();
    config.setJmxEnabled(true);
    config.setMaxTotal(maxPoolSize);
    // Idle connections become evictable after 300000 ms (5 minutes), and the evictor runs every
    // 300100 ms. At most 4 idle connections are kept, and none are created in advance.
    config.setMinEvictableIdleTimeMillis(300000L);
    config.setMaxIdle(4);
    config.setMinIdle(0);
    config.setTimeBetweenEvictionRunsMillis(config.getMinEvictableIdleTimeMillis() + 100L);

    // Sets up abandoned-connection tracking with a 60-second timeout, logging of abandoned
    // connections and usage tracking, which records the last use of each borrowed connection.
    AbandonedConfig abandonedConfig = new AbandonedConfig();
    abandonedConfig.setLogAbandoned(true);

    abandonedConfig.setUseUsageTracking(true);
    abandonedConfig.setRemoveAbandonedTimeout(60);

    GenericObjectPool<PoolableConnection> connectionPool =
      new GenericObjectPool<PoolableConnection>(poolableConnectionFactory, config, abandonedConfig);

    poolableConnectionFactory.setPool(connectionPool);
    PoolingDataSource pds = new PoolingDataSource(connectionPool);

    return pds;
  }

  /**
   * Reads the JDBC password from config, decrypting it if it is stored encrypted.
   */
  protected String readSecurePassFromConfig() {
    // Decryption is always tried first. A decrypt failure is fatal only when
    // catalog.jdbc.pass.encrypted is true; otherwise the raw value is used as a clear-text
    // password. With no password configured, an empty string is passed to the driver.
    String passConfigKey = "catalog.jdbc.pass";
    String jdbcPass = "";
    String encryptedJdbcPass = configurationComponent.getString(passConfigKey, null);
    if (encryptedJdbcPass != null) {
      try {
        jdbcPass = decryptor.decrypt(encryptedJdbcPass);
      } catch (Exception e) {
        boolean isEncrypted = configurationComponent.getBoolean(passConfigKey+".encrypted", false);
        if (isEncrypted) {
          // Rethrows the failure, wrapped in a RuntimeException if it is checked, so building the
          // data source fails.
          Throwables.propagate(e);
        } else {
          // password most likely wasn't encrypted ...
          log.warn("The 'catalog.jdbc.pass' configuration property is stored in clear text! Please update this property using `?secret=true` to store an encrypted value instead!");
          jdbcPass = encryptedJdbcPass;
        }
      }
    }
    return jdbcPass;
  }

  /**
   * Resets the JDBC DataSource so that new connections are created on the next request.
   */
  public void resetJdbcConnection() throws Exception {
    // Closing the old pool is best effort. When the field is already null, the close call fails
    // and the catch absorbs it, so repeated resets leave the field null without error.
    synchronized (this) {
      try {
        jdbcDataSource.close();
      } catch (Exception ignore) {/* safe to ignore as we will recreate anyway */ }

      jdbcDataSource = null;
    }
  }

  /**
   * Safely closes JDBC resources.
   */
  public void safeCloseJdbcResources(ResultSet rs, Statement stmt, Connection jdbc) {
    // Closes in reverse order of creation. Only a failed connection close is logged, since for a
    // pooled connection that close is what returns it to the pool.
    if (rs != null) try {
      rs.close();
    } catch (Exception ignore) {}
    if (stmt != null) try {
      stmt.close();
    } catch (Exception ignore) {}
    if (jdbc != null) try {
      jdbc.close();
    } catch (Exception ignore) {
      log.warn(ignore+" during close of JDBC connection.");
    }
  }

  /**
   * Inspects an exception to see if its root cause is an HTTP 401 auth error.
   */
  public boolean checkForAuthError(Exception exc) {
    Throwable rootCause = Throwables.getRootCause(exc);
    // Looks only at the deepest cause. String.valueOf turns a null message into "null", so a root
    // cause with no message counts as no auth error.
    if (String.valueOf(rootCause.getMessage()).indexOf("HTTP Response code: 401") != -1)
      return true;

    return false;
  }

  /**
   * Inspects an exception to see if it is a network-connectivity related issue, such as broken socket.
   */
  public boolean checkForNetworkError(Exception exc) {
    Throwable rootCause = Throwables.getRootCause(exc);
    // NoHttpResponseException is matched by simple class name, so a class with that name in any
    // package counts as a network error.
    return (rootCause instanceof SocketException ||
            rootCause instanceof ConnectException ||
            rootCause.getClass().getSimpleName().equals("NoHttpResponseException"));
  }
}
