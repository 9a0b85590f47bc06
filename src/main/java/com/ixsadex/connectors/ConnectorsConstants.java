/*
 * Gathers constants shared by the connectors service. These include service names and REST paths,
 * ZooKeeper node paths, request parameter names, connector class identifiers, JAX-RS GenericType
 * tokens for typed responses, and message prefixes. Several values are read from JVM system
 * properties when the class is first initialized. Those properties must be set before any constant
 * here is touched, and later changes to them have no effect. Directory paths are built from these
 * values with the platform's File.separator.
 */
package com.ixsadex.connectors;

import com.ixsadex.connectors.responses.ConnectorInfoResponse;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;

public class ConnectorsConstants {
  // Service
  public static final String SERVICE_NAME = "connectors";
  public static final String SERVICE_NAME_V3 = "connectors-classic";
  public static final String API_PATH = "/connectors";
  public static final String API_PATH_V3 = "/connectors-classic";

  // ZooKeeper
  public static final String ZK_DATASOURCES_PATH = "/connectors/datasources";
  public static final String ZK_DATASOURCES_PATH_V4 = "/connectors/configs";
  public static final String ZK_CONFIG_PATH = "/connectors/config";
  public static final String ZK_CHECKPOINTS_PATH = "/connectors/checkpoints";

  // Parameters
  public static final String P_ALIAS = "alias";
  public static final String P_CLASS_NAME = "class_name";
  public static final String P_REMOVE_UNKNOWN_PROPS = "remove_unknown_props";
  public static final String P_VERIFY_ACCESS = "verify_access";
  public static final String P_VALIDATE = "validate";
  public static final String P_CLOSE = "close";
  public static final String P_DRY_RUN = "dry_run";
  public static final String P_ABORT = "abort";
  public static final String P_WAIT_TIME = "wait_time";
  public static final String P_FORCE = "force";
  public static final String P_REMOVE_OUTPUT = "remove_output";
  public static final String P_CUMULATIVE = "cumulative";
  public static final String P_NAME = "name";
  public static final String P_INIT_REGISTRY = "initRegistry";

  public static final String METRICS_CONNECTOR_DS_COUNT_SUFFIX = ".datasource.count";

  public static final String CONNECTOR_PREFIX = "connector";
  /**
   * Same text as CONNECTOR_PREFIX followed by a dot, that is "connector.".
   */
  public static final String CONNECTOR_ERROR_PREFIX = "connector" + ".";
  public static final String TYPE = "type";
  public static final String CONNECTOR = "connector";
  public static final String DATASOURCE_DATA_IS_REQUIRED = "Connector configuration is required.";

  public static final String LUCID_PREFIX = "lucid.";
  public static final String CONN_PREFIX = "ixsadex.";

  /**
   * An anonymous subclass captures the full generic type, which erasure would drop from a plain
   * List.class, so JAX-RS can read a response body as a list of maps.
   */
  public static final GenericType<List<Map<String, Object>>> LIST_MAP_TYPE =
      new GenericType<List<Map<String, Object>>>() {
      };

  public static final GenericType<Map<String, Object>> MAP_TYPE =
      new GenericType<Map<String, Object>>() {
      };

  public static final GenericType<List<ConnectorInfoResponse>> CONN_INFO_TYPE =
      new GenericType<List<ConnectorInfoResponse>>() {
      };

  // connector class names
  public static final String CC_DIH = "lucid.jdbc";
  /**
   * Like CC_DIH, each identifier starts with the same text as LUCID_PREFIX, written out in full
   * rather than joined from that constant.
   */
  public static final String CC_SOLR = "lucid.solr";
  public static final String CC_SOLRXML = "lucid.solrxml";
  public static final String CC_PUSH = "lucid.push";
  public static final String CC_S3 = "lucid.s3";
  public static final String CC_HDFS = "lucid.hdfs";
  public static final String CC_FTP = "lucid.ftp";
  public static final String CC_SMB = "lucid.smb";
  public static final String CC_TCS = "lucid.twitter-stream";
  public static final String CC_TCSRCH = "lucid.twitter-search";
  public static final String CC_HV_HDFS = "lucid.map.reduce.hdfs";
  public static final String CC_MONGO_DB = "lucid.mongodb";
  public static final String CC_HADOOP = "lucid.hadoop-apache2";
  public static final String CC_HORTONWORKS = "lucid.hortonworks";
  public static final String CC_JIVE = "lucid.jive";
  public static final String CC_SERVICENOW = "lucid.servicenow";
  public static final String CC_ZENDESK = "lucid.zendesk";
  public static final String CC_GOOGLEDRIVE = "lucid.googledrive";
  public static final String CC_WEB = "lucid.web";
  public static final String CC_FILE = "lucid.file";
  public static final String CC_SHAREPOINT = "lucid.sharepoint";
  public static final String CC_BOX = "lucid.box";
  public static final String CC_DROPBOX = "lucid.dropbox";
  public static final String CC_DRUPAL = "lucid.drupal";
  public static final String CC_GITHUB = "lucid.github";
  public static final String CC_JAVASCRIPT = "lucid.javascript";
  public static final String CC_CMIS = "lucid.cmis";
  public static final String CC_SUBVERSION = "lucid.subversion";
  public static final String CC_FILEUPLOAD = "lucid.fileupload";

  public static final String OS_NAME = System.getProperty("os.name");
  public static final boolean IS_WINDOWS = OS_NAME.startsWith("Windows");
  public static final boolean IS_OS2 = OS_NAME.startsWith("OS/2");
  /**
   * Any OS not matched as Windows or OS/2 counts as Unix, so "Linux" and "Mac OS X" both set
   * IS_UNIX.
   */
  public static final boolean IS_UNIX = !(IS_OS2 || IS_WINDOWS);

  /**
   * ONE_MEGABYTE is 1,048,576 bytes, so DEFAULT_MAX_BYTES is 10,485,760.
   */
  public static final int ONE_MEGABYTE = 1024 * 1024;
  public static final int DEFAULT_MAX_BYTES = 10 * ONE_MEGABYTE;

  public static final String DOC_FAILED_PREFIX = "Doc failed: ";
  public static final String DOC_SUCCEEDED_PREFIX = "Doc succeeded: ";
  public static final String DOC_SKIPPED_PREFIX = "Doc skipped: ";

  public static final String UNKNOWN_KEY_ERROR = "Unknown or dissallowed key found: ";
  public static final String MISSING_KEY_ERROR = "Required key is missing: ";

  // Directories
  public static final String CONNECTORS_APP_DIR = System.getProperty("apollo.connectors.app");

  /**
   * When apollo.connectors.plugins is unset, the default is built from the app dir: with /opt/app
   * on Unix this gives /opt/app/plugins. The staging default below works the same way with
   * plugins-staging.
   */
  public static final String CONNECTORS_PLUGINS_DIR = System
      .getProperty("apollo.connectors.plugins", CONNECTORS_APP_DIR + File.separator + "plugins");

  public static final String CONNECTORS_PLUGINS_STAGING_DIR = System
      .getProperty("apollo.connectors.plugins.staging", CONNECTORS_APP_DIR + File.separator + "plugins-staging");

  public static final String APOLLO_HOME = System.getProperty("apollo.home");

  /**
   * The default path is APOLLO_HOME/apps/connectors/bootstrap-plugins, for example
   * /opt/home/apps/connectors/bootstrap-plugins on Unix.
   */
  public static final String CONNECTORS_BOOTSTRAP_PLUGINS_DIR =
      System.getProperty("apollo.connectors.bootstrap.plugins", APOLLO_HOME + File.separator +
        "apps" + File.separator + "connectors" + File.separator + "bootstrap-plugins");

  /**
   * Built from the resolved plugins dir, so overriding apollo.connectors.plugins also moves this
   * shared dir.
   */
  public static final String CONNECTORS_SHARED_DIR = CONNECTORS_PLUGINS_DIR + File.separator + "shared";

  public static final String CONNECTORS_DATA_DIR = System.getProperty("apollo.connectors.data");

  /**
   * Resources, crawldb and lwe-core storage all sit under the data dir; with /data on Unix they
   * are /data/connector-resources, /data/crawldb and /data/lwe-core.
   */
  public static final String CONNECTORS_RESOURCES_DIR = CONNECTORS_DATA_DIR + File.separator + "connector-resources";

  public static final String CONNECTORS_CRAWLDB_DIR = CONNECTORS_DATA_DIR + File.separator + "crawldb";

  public static final String STORAGE_PATH = CONNECTORS_DATA_DIR + File.separator + "lwe-core";

  /**
   * Uses the curatorNamespace system property and falls back to "lws" when it is unset.
   */
  public static final String ZOOKEEPER_NAMESPACE = System.getProperty("curatorNamespace", "lws");

  public static final String BLOCK_UPDATES_ATTR = "blockUpdates";

  public static final String BLOCK_UPDATES_REASON_ATTR = "blockUpdatesReason";

  /**
   * CURATOR_NAMESPACE and CURATOR_ZK_CONNECT are key names only; unlike ZOOKEEPER_NAMESPACE they
   * read no property.
   */
  public static final String CURATOR_NAMESPACE = "curator.namespace";

  public static final String CURATOR_ZK_CONNECT = "curator.zk.connect";
}
