/*
 * Stand-in for Spark's Thrift JDBC/ODBC server (spark-hive-thriftserver), which no Maven repository
 * serves for Spark 2.4. Only the member Fusion's SQL engine calls exists. It serves the HiveServer2
 * Thrift protocol with Hive's own service classes (hive-service 1.2.1, on the build's classpath) in
 * the transport mode the context's conf names: "binary" through Hive's ThriftBinaryCLIService on
 * hive.server2.thrift.port, "http" through Thrift's servlet on an embedded Jetty at
 * hive.server2.thrift.http.port at /hive.server2.thrift.http.path (Hive's own HTTP service needs
 * Jetty 7). Every statement runs through the given context's sql(), on its session, so JDBC clients
 * see the tables and views registered on it. Statements run to the end when submitted and their
 * rows are kept until fetched; catalog metadata calls (getTables, getColumns, ...) are not served.
 * The context also becomes the active and default session of this process.
 */
package org.apache.spark.sql.hive.thriftserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.cli.CLIService;
import org.apache.hive.service.cli.FetchOrientation;
import org.apache.hive.service.cli.FetchType;
import org.apache.hive.service.cli.GetInfoType;
import org.apache.hive.service.cli.GetInfoValue;
import org.apache.hive.service.cli.HiveSQLException;
import org.apache.hive.service.cli.OperationHandle;
import org.apache.hive.service.cli.OperationState;
import org.apache.hive.service.cli.OperationStatus;
import org.apache.hive.service.cli.OperationType;
import org.apache.hive.service.cli.RowSet;
import org.apache.hive.service.cli.RowSetFactory;
import org.apache.hive.service.cli.SessionHandle;
import org.apache.hive.service.cli.TableSchema;
import org.apache.hive.service.cli.Type;
import org.apache.hive.service.cli.thrift.TCLIService;
import org.apache.hive.service.cli.thrift.TProtocolVersion;
import org.apache.hive.service.cli.thrift.ThriftBinaryCLIService;
import org.apache.hive.service.cli.thrift.ThriftCLIService;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a HiveServer2 Thrift endpoint whose CLI service answers sessions and statements from one
 * SQL context. startWithContext copies the context's hive.* settings into a HiveConf, builds
 * SqlContextCLIService, and then either starts Hive's binary Thrift service or puts the Thrift
 * processor behind a Jetty handler. Each statement's rows are collected into a Result stored under
 * its operation handle. fetchResults pages through those rows, converting types and values with
 * hiveType and toHiveRow.
 */
public class HiveThriftServer2 {
  private static final Logger log = LoggerFactory.getLogger(HiveThriftServer2.class);

  private HiveThriftServer2() {
  }

  /**
   * Serves SQL from the given context over the HiveServer2 Thrift protocol; returns once the port
   * is open (binary mode: once the serving thread is started).
   */
  public static synchronized void startWithContext(SQLContext context) {
    if (context == null) {
      throw new IllegalArgumentException("A SQL context is required");
    }
    SparkSession session = context.sparkSession();
    SparkSession.setActiveSession(session);
    SparkSession.setDefaultSession(session);

    HiveConf hiveConf = new HiveConf();
    for (Map.Entry<String, String> e : scala.collection.JavaConverters.mapAsJavaMapConverter(context.getAllConfs()).asJava().entrySet()) {
      if (e.getKey().startsWith("hive.")) {
        hiveConf.set(e.getKey(), e.getValue());
      }
    }
    String mode = hiveConf.getVar(HiveConf.ConfVars.HIVE_SERVER2_TRANSPORT_MODE);
    SqlContextCLIService cliService = new SqlContextCLIService(context);
    cliService.init(hiveConf);
    cliService.start();
    ThriftCLIService thriftService = new ThriftBinaryCLIService(cliService);
    thriftService.init(hiveConf);
    try {
      if ("http".equalsIgnoreCase(mode)) {
        String host = hiveConf.getVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST);
        int port = hiveConf.getIntVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_HTTP_PORT);
        String path = hiveConf.getVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_HTTP_PATH).replaceAll("^/+|/\\*?$", "");
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        if (host != null && !host.isEmpty()) {
          connector.setHost(host);
        }
        connector.setPort(port);
        server.addConnector(connector);
        TCLIService.Processor<ThriftCLIService> processor = new TCLIService.Processor<>(thriftService);
        server.setHandler(new AbstractHandler() {
          @Override
          public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
              throws IOException {
            if (!"POST".equals(request.getMethod()) || !target.replaceAll("^/+|/+$", "").equals(path)) {
              return;
            }
            base.setHandled(true);
            response.setContentType("application/x-thrift");
            TProtocol protocol = new TBinaryProtocol(
                new TIOStreamTransport(request.getInputStream(), response.getOutputStream()));
            try {
              processor.process(protocol, protocol);
            } catch (TException e) {
              throw new IOException(e);
            }
          }
        });
        server.start();
        log.info("SQL engine serves JDBC over HTTP on port {} at /{}", connector.getLocalPort(), path);
      } else {
        thriftService.start();
        log.info("SQL engine serves JDBC over binary Thrift on port {}",
            hiveConf.getIntVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT));
      }
    } catch (Exception e) {
      throw new IllegalStateException("Failed to start the Thrift JDBC/ODBC server: " + e, e);
    }
  }

  /** A statement's result (with the protocol of its session), kept until the client fetched it or closed the operation. */
  static final class Result {
    final TableSchema schema;
    final List<Row> rows;
    final StructType types;
    final TProtocolVersion protocol;
    int next;

    Result(TableSchema schema, StructType types, List<Row> rows, TProtocolVersion protocol) {
      this.protocol = protocol;
      this.schema = schema;
      this.types = types;
      this.rows = rows;
    }
  }

  /** Hive's CLI service with sessions and statements answered by a Spark SQL context. */
  static final class SqlContextCLIService extends CLIService {
    private final SQLContext context;
    /** Open sessions with the protocol version each was opened with (handles the Thrift layer rebuilds carry V1). */
    private final Map<SessionHandle, TProtocolVersion> sessions = new ConcurrentHashMap<>();
    private final Map<OperationHandle, Result> results = new ConcurrentHashMap<>();

    private HiveConf hiveConf;

    SqlContextCLIService(SQLContext context) {
      super(null);
      this.context = context;
    }

    /** Keeps the conf only: Hive's own init would open a Hive metastore and sessions this service never uses. */
    @Override
    public synchronized void init(HiveConf conf) {
      this.hiveConf = conf;
    }

    @Override
    public synchronized void start() {
    }

    @Override
    public synchronized void stop() {
    }

    @Override
    public HiveConf getHiveConf() {
      return hiveConf;
    }

    @Override
    public SessionHandle openSession(TProtocolVersion protocol, String user, String password, String ip,
        Map<String, String> conf) {
      // The user, password, address and conf are ignored, and every session shares the one
      // context. Spark's own server instead opens a new SQL session for each connection unless
      // single-session mode is set.
      SessionHandle handle = new SessionHandle(protocol);
      sessions.put(handle, protocol);
      return handle;
    }

    @Override
    public SessionHandle openSessionWithImpersonation(TProtocolVersion protocol, String user, String password,
        String ip, Map<String, String> conf, String delegationToken) {
      return openSession(protocol, user, password, ip, conf);
    }

    @Override
    public SessionHandle openSession(TProtocolVersion protocol, String user, String password,
        Map<String, String> conf) {
      return openSession(protocol, user, password, null, conf);
    }

    @Override
    public SessionHandle openSessionWithImpersonation(TProtocolVersion protocol, String user, String password,
        Map<String, String> conf, String delegationToken) {
      return openSession(protocol, user, password, null, conf);
    }

    @Override
    public void closeSession(SessionHandle session) throws HiveSQLException {
      if (sessions.remove(session) == null) {
        throw new HiveSQLException("Invalid SessionHandle: " + session);
      }
    }

    @Override
    public GetInfoValue getInfo(SessionHandle session, GetInfoType type) throws HiveSQLException {
      check(session);
      switch (type) {
        case CLI_SERVER_NAME:
        case CLI_DBMS_NAME:
          return new GetInfoValue("Spark SQL");
        case CLI_DBMS_VER:
          return new GetInfoValue(context.sparkContext().version());
        default:
          // Any other type throws here, whereas Spark's service hands it on to Hive's own getInfo.
          throw new HiveSQLException("Unrecognized GetInfoType value: " + type);
      }
    }

    @Override
    public OperationHandle executeStatement(SessionHandle session, String statement, Map<String, String> conf)
        throws HiveSQLException {
      TProtocolVersion protocol = check(session);
      Result result;
      try {
        org.apache.spark.sql.Dataset<Row> df = context.sql(statement);
        result = new Result(toTableSchema(df.schema()), df.schema(), df.collectAsList(), protocol);
      } catch (Exception e) {
        log.warn("Statement failed: {}: {}", statement, e.toString());
        throw new HiveSQLException("Error running query: " + e, "42000", e);
      }
      OperationHandle handle = new OperationHandle(OperationType.EXECUTE_STATEMENT, protocol);
      handle.setHasResultSet(result.schema.getSize() > 0);
      results.put(handle, result);
      return handle;
    }

    @Override
    public OperationHandle executeStatementAsync(SessionHandle session, String statement, Map<String, String> conf)
        throws HiveSQLException {
      // Runs the statement to the end before returning, so clients never see it running. Spark's
      // server by default returns the handle at once and runs the query in the background.
      return executeStatement(session, statement, conf);
    }

    @Override
    public OperationStatus getOperationStatus(OperationHandle op) throws HiveSQLException {
      result(op);
      // Always FINISHED, because every stored result is complete; a failed statement never gets a
      // handle and fails in executeStatement instead.
      return new OperationStatus(OperationState.FINISHED, null);
    }

    @Override
    public void cancelOperation(OperationHandle op) throws HiveSQLException {
      // Only drops the stored rows, as closing does, since nothing is left running; Spark's server
      // cancels the query's jobs.
      closeOperation(op);
    }

    @Override
    public void closeOperation(OperationHandle op) throws HiveSQLException {
      if (results.remove(op) == null) {
        throw new HiveSQLException("Invalid OperationHandle: " + op);
      }
    }

    @Override
    public TableSchema getResultSetMetadata(OperationHandle op) throws HiveSQLException {
      return result(op).schema;
    }

    @Override
    public RowSet fetchResults(OperationHandle op) throws HiveSQLException {
      return fetchResults(op, FetchOrientation.FETCH_NEXT, 1000, FetchType.QUERY_OUTPUT);
    }

    @Override
    public RowSet fetchResults(OperationHandle op, FetchOrientation orientation, long maxRows, FetchType fetchType)
        throws HiveSQLException {
      Result result = result(op);
      // No operation log is kept, so a log fetch always yields an empty set, where Hive can return
      // the statement's log lines.
      if (fetchType == FetchType.LOG) {
        return RowSetFactory.create(new TableSchema().addStringColumn("operation_log", null),
            result.protocol);
      }
      synchronized (result) {
        if (orientation == FetchOrientation.FETCH_FIRST) {
          result.next = 0;
        }
        RowSet rowSet = RowSetFactory.create(result.schema, result.protocol);
        rowSet.setStartOffset(result.next);
        int end = (int) Math.min(result.rows.size(), result.next + Math.max(maxRows, 0));
        for (; result.next < end; result.next++) {
          rowSet.addRow(toHiveRow(result.rows.get(result.next), result.types));
        }
        return rowSet;
      }
    }

    private TProtocolVersion check(SessionHandle session) throws HiveSQLException {
      TProtocolVersion protocol = sessions.get(session);
      if (protocol == null) {
        throw new HiveSQLException("Invalid SessionHandle: " + session);
      }
      return protocol;
    }

    private Result result(OperationHandle op) throws HiveSQLException {
      Result result = results.get(op);
      if (result == null) {
        throw new HiveSQLException("Invalid OperationHandle: " + op);
      }
      return result;
    }
  }

  static TableSchema toTableSchema(StructType schema) {
    TableSchema tableSchema = new TableSchema();
    for (StructField field : schema.fields()) {
      tableSchema.addPrimitiveColumn(field.name(), hiveType(field.dataType()), null);
    }
    return tableSchema;
  }

  static Type hiveType(DataType type) {
    if (type.equals(DataTypes.BooleanType)) return Type.BOOLEAN_TYPE;
    if (type.equals(DataTypes.ByteType)) return Type.TINYINT_TYPE;
    if (type.equals(DataTypes.ShortType)) return Type.SMALLINT_TYPE;
    if (type.equals(DataTypes.IntegerType)) return Type.INT_TYPE;
    if (type.equals(DataTypes.LongType)) return Type.BIGINT_TYPE;
    if (type.equals(DataTypes.FloatType)) return Type.FLOAT_TYPE;
    if (type.equals(DataTypes.DoubleType)) return Type.DOUBLE_TYPE;
    if (type.equals(DataTypes.BinaryType)) return Type.BINARY_TYPE;
    if (type.equals(DataTypes.DateType)) return Type.DATE_TYPE;
    if (type.equals(DataTypes.TimestampType)) return Type.TIMESTAMP_TYPE;
    if (type instanceof DecimalType) return Type.DECIMAL_TYPE;
    return Type.STRING_TYPE;
  }

  /** Primitive values go as they are; every other value goes as its text. */
  static Object[] toHiveRow(Row row, StructType types) {
    Object[] values = new Object[row.length()];
    for (int i = 0; i < values.length; i++) {
      Object value = row.get(i);
      Type type = hiveType(types.fields()[i].dataType());
      values[i] = value == null || type.isNumericType() && type != Type.DECIMAL_TYPE || type == Type.BOOLEAN_TYPE
          || type == Type.BINARY_TYPE ? value : value.toString();
    }
    return values;
  }
}
