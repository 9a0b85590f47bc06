/*
 * Runs the saveReadReplayPurge scenario from ArchivingBackendsTest against other storage: the
 * file-system archiver with a MySQL metadata store, the S3 archiver over an in-JVM S3 server with
 * MySQL metadata, and the file-system archiver with a DynamoDB metadata store on a local server.
 * Each test builds its own configuration through config(), and the test database is dropped before
 * and after the class so each run starts without earlier rows.
 */
package com.ixsadex.apollo.archiving;

import static com.ixsadex.apollo.archiving.ArchivingBackendsTest.saveReadReplayPurge;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.archiving.fs.FSArchivingComponentImpl;
import com.ixsadex.apollo.archiving.mysql.MySqlMetadataStore;
import com.ixsadex.apollo.archiving.s3.DynamoDbMetadataStore;
import com.ixsadex.apollo.archiving.s3.S3ArchivingComponentImpl;

import io.findify.s3mock.S3Mock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

import localaws.dynamodb.DynamoDbServer;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The S3 archiver and the MySQL and DynamoDB metadata stores, on an in-JVM S3 server, the DynamoDB
 * stand-in on localhost:8000 and the MariaDB that .ci/run starts on localhost:3306 (user fusion,
 * password fusion).
 */
public class ArchivingStoresTest {
  /**
   * Database that the MySQL metadata store is pointed at; dropDatabase removes it in both setUp
   * and tearDown.
   */
  private static final String DATABASE = "fusion_archive_test";
  private static Path baseDir;
  /**
   * Kept static so tearDown can shut the server down; it stays null when s3Archiver has not run.
   */
  private static S3Mock s3;

  @BeforeClass
  public static void setUp() throws Exception {
    baseDir = Files.createTempDirectory("archiving-stores-test");
    dropDatabase();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    if (s3 != null) s3.shutdown();
    dropDatabase();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  /**
   * A fresh object per call, so the S3 and DynamoDB settings one test adds never reach another;
   * chunk size and kept versions match ArchivingBackendsTest.
   */
  private static ArchivingConfiguration config() {
    ArchivingConfiguration conf = new ArchivingConfiguration();
    conf.root = baseDir.resolve("archive").toString();
    conf.chunkSize = 8;
    conf.keepVersions = 1;
    conf.mysqlHost = "localhost";
    conf.mysqlPort = 3306;
    conf.mysqlUser = "fusion";
    conf.mysqlPwd = "fusion";
    conf.mysqlDatabase = DATABASE;
    return conf;
  }

  @Test
  public void mySqlMetadataStore() throws Exception {
    ArchivingConfiguration conf = config();
    saveReadReplayPurge(new FSArchivingComponentImpl(conf, new ObjectMapper(), new MySqlMetadataStore(conf)), "mysql-docs");
  }

  @Test
  public void s3Archiver() throws Exception {
    // Port 0 lets the server pick a free port; start() returns the binding whose port builds the
    // endpoint.
    s3 = new S3Mock.Builder().withPort(0).withInMemoryBackend().build();
    ArchivingConfiguration conf = config();
    conf.s3Endpoint = "http://127.0.0.1:" + s3.start().localAddress().getPort();
    conf.acessKey = "local";
    conf.secretKey = "local";
    conf.bucket = "archive";
    // Here the root is a key prefix inside the bucket instead of a temporary directory path.
    conf.root = "archive/";
    // The bucket has to exist before the archiver writes; path-style access keeps the bucket in
    // the path, since the endpoint is a bare address and port.
    AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(conf.s3Endpoint, conf.region))
        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(conf.acessKey, conf.secretKey)))
        .build().createBucket(conf.bucket);
    saveReadReplayPurge(new S3ArchivingComponentImpl(conf, new ObjectMapper(), new MySqlMetadataStore(conf)), "s3-docs");
  }

  @Test
  public void dynamoDbMetadataStore() throws Exception {
    // Port 8000 matches the endpoint hard-coded in the table creation below.
    DynamoDbServer dynamoDb = new DynamoDbServer(8000);
    dynamoDb.start();
    try {
      // The local mode's client takes its credentials from the default chain, here system properties.
      System.setProperty("aws.accessKeyId", "local");
      System.setProperty("aws.secretKey", "local");
      ArchivingConfiguration conf = config();
      conf.dynamoDbLocal = "true";
      conf.dynamoDbTable = "archive";
      // Creates table archive with string hash key id, matching conf.dynamoDbTable, before the
      // store uses it.
      AmazonDynamoDBClientBuilder.standard()
          .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://localhost:8000", "us-west-2"))
          .build()
          .createTable(Collections.singletonList(new AttributeDefinition("id", ScalarAttributeType.S)), "archive",
              Collections.singletonList(new KeySchemaElement("id", KeyType.HASH)), new ProvisionedThroughput(1L, 1L));
      saveReadReplayPurge(new FSArchivingComponentImpl(conf, new ObjectMapper(), new DynamoDbMetadataStore(conf)), "dynamodb-docs");
    } finally {
      // Stopped in finally so port 8000 is freed even when the scenario fails.
      dynamoDb.stop();
    }
  }

  /**
   * Connects to the server with no database selected, so it works whether or not the test database
   * exists; "if exists" keeps the first run from failing.
   */
  private static void dropDatabase() throws Exception {
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "fusion", "fusion");
         Statement statement = conn.createStatement()) {
      statement.executeUpdate("drop database if exists " + DATABASE);
    }
  }
}
