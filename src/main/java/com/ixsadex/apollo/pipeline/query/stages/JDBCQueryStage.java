/*
 * Runs a configured SQL prepared statement and copies the returned rows either into the query
 * request or into the pipeline context. doProcessing opens a connection, binds parameters taken
 * from the message and context copies, applies the row and fetch limits, and returns the
 * still-open ResultSet. When that succeeds, ownership of the ResultSet, statement and connection
 * passes to mergeResults, which consumes the rows and closes all three. When doProcessing hits a
 * SQL or execution failure, it closes what it has opened itself and rethrows the failure wrapped.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Throwables;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.blob.sql.SQLHelper;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.async.AsyncStageRuntimeException;
import com.ixsadex.apollo.pipeline.query.AbstractAsyncQueryStage;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.JDBCQueryStageConfig;
import com.ixsadex.apollo.sql.DataSourceDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic SQL lookup.
 */
@AutoDiscover(type = "jdbc-query-lookup")
public class JDBCQueryStage extends AbstractAsyncQueryStage<JDBCQueryStageConfig, ResultSet> {

  private static transient Logger LOG = LoggerFactory.getLogger(JDBCQueryStage.class);

  private final SQLHelper sqlHelper;
  
  @Inject
  public JDBCQueryStage(final @Assisted StageAssistFactoryParams params,
                        SQLHelper helper,
                        ExecutorComponent executorComponent) {
    super(params, executorComponent);
    this.sqlHelper = helper;
  }

  @Override
  public ResultSet doProcessing(QueryRequestAndResponse messageCopy, Context contextCopy) {
    final JDBCQueryStageConfig config = getConfiguration();

    Connection conn = null;
    PreparedStatement statement = null;
    try {
        // A new descriptor is built on every call from the driver, connection string, credentials
        // and validation query timeout in the config.
        conn = this.sqlHelper.getConnection(new DataSourceDescriptor(config.getDriver(), config.getConnection(), config.getUsername(),
                config.getPassword(), config.getValidationQueryTimeout()));

      // forward-only, read-only ResultSet
      statement = conn.prepareStatement(config.getPreparedStatement(), ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_READ_ONLY);

      final SQLHelper sqlHelper = this.sqlHelper;
      // Values for the statement's placeholders are looked up by the configured keys in the
      // context and message copies.
      sqlHelper.bindStatement(statement, config.getPreparedStatementKeys(), contextCopy, messageCopy);
      sqlHelper.setRows(statement, config.getRows());
      sqlHelper.setFetchSize(statement, config.getFetchSize());

      // The statement and connection stay open on purpose here, because the rows are read later in
      // mergeResults.
      ResultSet res = statement.executeQuery();
      return res;
    } catch (SQLException | ExecutionException e) {
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException closeError) {
          e.addSuppressed(closeError);
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException closeError) {
          e.addSuppressed(closeError);
        }
      }
      throw new AsyncStageRuntimeException(e);
    }
  }

  @Override
  public void mergeResults(ResultSet asyncResult, QueryRequestAndResponse message,
                           Context context) throws Exception {
    final JDBCQueryStageConfig config = getConfiguration();

    // Whichever target is chosen, the row count returned by the helper is stored in the
    // rows_retrieved context property.
    try {
      final SQLHelper sqlHelper = this.sqlHelper;
      // write results into message or context?
      final long rowsRetr;
      final String pre = config.getPrefix();
      // Join mode writes rows into message.request using the prefix; when async is also enabled it
      // only logs a warning and goes ahead.
      if (config.isJoin()) {
        if (config.isAsyncEnabled()) {
          LOG.warn("Should not use asynchronous execution in conjunction with 'join' property! Doing it anyways.");
        }

        rowsRetr = sqlHelper.addResultsToRequest(asyncResult, pre, message.request);
      } else {
        rowsRetr = sqlHelper.addResultsToContext(asyncResult, pre, context);
      }

      // store for later statistics etc.
      context.setProperty("rows_retrieved", rowsRetr);
    } finally {
      // The statement and connection are fetched before the ResultSet is closed, since JDBC
      // methods on a closed ResultSet throw. Closing then runs in order: result set, statement,
      // connection.
      final Statement statement = asyncResult.getStatement();
      final Connection connection = statement != null ? statement.getConnection() : null;
      asyncResult.close();
      if (statement != null)
        statement.close();
      if (connection != null)
        connection.close();
    }
  }

  @Override
  public void handleError(Throwable throwable, QueryRequestAndResponse pipelineMessage,
                          Context pipelineContext) throws Exception {
    LOG.warn("Error while processing SQL query", throwable);
    // RuntimeExceptions, Errors and SQLExceptions are rethrown; any other checked throwable is
    // only logged.
    Throwables.propagateIfPossible(throwable, SQLException.class);
  }
}
