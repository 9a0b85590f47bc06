/*
 * Governator fills each public field from the property key named in its @Configuration annotation,
 * and a field keeps its initializer when the property is not set. The settings cover the archive
 * chunk size, S3 and DynamoDB access, the Solr archive collection, a local root folder, archiver
 * and metadata store selection, MySQL connection details, connection limits, signal archiving and
 * old-version purging.
 */
package com.ixsadex.apollo.archiving;

import com.netflix.governator.annotations.Configuration;

public class ArchivingConfiguration {

  @Configuration(value = "com.ixsadex.apollo.archive.chunk.size.bytes",
          documentation="How many bytes of the stream is saved to archive as one chunk")
  public int chunkSize = 16 * 1024 * 1024;

  @Configuration(value = "com.ixsadex.apollo.archive.aws.access.key", documentation = "AWS S3 bucket access key")
  public String acessKey;

  @Configuration(value = "com.ixsadex.apollo.archive.aws.region", documentation = "AWS region")
  public String region = "us-west-2";

  @Configuration(value = "com.ixsadex.apollo.archive.aws.secret.key", documentation = "AWS S3 bucket secret key")
  public String secretKey;

  @Configuration(value = "com.ixsadex.apollo.archive.aws.s3.bucket", documentation = "AWS S3 bucket name")
  public String bucket;

  @Configuration(value = "com.ixsadex.apollo.archive.aws.s3.endpoint", documentation = "S3 endpoint URL to use instead of the region's, e.g. an S3-compatible server")
  public String s3Endpoint;

  @Configuration(value = "com.ixsadex.apollo.archive.aws.dynamodb.table", documentation = "AWS DynamoDb table name")
  public String dynamoDbTable;

  @Configuration(value = "com.ixsadex.apollo.archive.aws.dynamodb.prefix", documentation = "AWS DynamoDb prefix")
  public String dynamoDbPrefix = "";

  @Configuration(value = "com.ixsadex.apollo.archive.aws.dynamodb.local", documentation = "AWS DynamoDb local mode")
  public String dynamoDbLocal;

  @Configuration(value = "com.ixsadex.apollo.archive.solr.collection.name", documentation = "Solr archive collection name")
  public String solrCollection = "system_archive";

  @Configuration(value = "com.ixsadex.apollo.archive.root", documentation = "Local filesystem archive root folder")
  public String root = "";

  @Configuration(value = "com.ixsadex.apollo.archive.and.read.strategy", documentation = "Strategy for archiving while indexing")
  public String archiveAndReadStrategy = "rafa";

  @Configuration(value = "com.ixsadex.apollo.archive.archiver.name", documentation = "Archiver type")
  public String archiverName;
  
  @Configuration(value = "com.ixsadex.apollo.archive.metadatastore.name", documentation = "Metadata Store type")
  public String metadataStoreName;
  
  @Configuration(value = "com.ixsadex.apollo.archive.mysql.host", documentation = "Mysql host")
  public String mysqlHost;

  @Configuration(value = "com.ixsadex.apollo.archive.mysql.port", documentation = "Mysql port")
  public int mysqlPort;

  @Configuration(value = "com.ixsadex.apollo.archive.mysql.user", documentation = "Mysql user")
  public String mysqlUser;

  @Configuration(value = "com.ixsadex.apollo.archive.mysql.pwd", documentation = "Mysql password")
  public String mysqlPwd;

  @Configuration(value = "com.ixsadex.apollo.archive.mysql.database", documentation = "Mysql database")
  public String mysqlDatabase;

  @Configuration(value = "com.ixsadex.apollo.archive.max.connections", documentation = "Maximum connection number")
  public int maxConnections = 20;

  @Configuration(value = "com.ixsadex.apollo.archive.signals", documentation = "Turns on archiving of signals")
  public boolean archiveSignals = false;

  @Configuration(value = "com.ixsadex.apollo.archive.keep.versions", documentation = "Maximum number of versions to keep (counting current)")
  public int keepVersions = 1;

  @Configuration(value = "com.ixsadex.apollo.archive.purge.batch", documentation = "Number of raw documents selected for purge in one batch")
  public int purgeBatchSize = 100;

  @Configuration(value = "com.ixsadex.apollo.archive.purge.threads", documentation = "Number of threads to run garbage collector (0 - disables it)")
  public int purgeThreadCount = 10;

  /**
   * Reports only chunkSize; no other field, including the key and password fields, appears in the
   * output.
   */
  @Override
  public String toString() {
    return "ArchivingConfiguration{" +
            "chunkSize=" + chunkSize +
            '}';
  }
}
