package com.ixsadex.connectors.service;

import com.ixsadex.connectors.anda.BoxCrawlTest;
import com.ixsadex.connectors.anda.DrupalCrawlTest;
import com.ixsadex.connectors.anda.WebCrawlTest;
import com.ixsadex.connectors.dih.JdbcCrawlTest;
import com.ixsadex.connectors.fileupload.FileUploadCrawlTest;
import com.ixsadex.connectors.jive.JiveCrawlTest;
import com.ixsadex.connectors.mongodb.MongoDBCrawlTest;
import com.ixsadex.connectors.salesforce.SalesforceCrawlTest;
import com.ixsadex.connectors.servicenow.ServiceNowCrawlTest;
import com.ixsadex.connectors.solr.SolrCrawlTest;
import com.ixsadex.connectors.subversion.SubversionCrawlTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The crawl tests that go through the running program (ConnectorsClassicWebappIT.crawl), on one
 * start of it: surefire leaves them out. They run within the ten minutes of writes the API takes
 * without a licence.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({JdbcCrawlTest.class, JiveCrawlTest.class, ServiceNowCrawlTest.class, SalesforceCrawlTest.class, BoxCrawlTest.class,
    MongoDBCrawlTest.class, DrupalCrawlTest.class, WebCrawlTest.class, FileUploadCrawlTest.class, SubversionCrawlTest.class,
    SolrCrawlTest.class})
public class ConnectorsClassicCrawlsIT {

  @BeforeClass
  public static void start() throws Exception {
    ConnectorsClassicWebappIT.startProgram();
  }

  @AfterClass
  public static void stop() throws Exception {
    ConnectorsClassicWebappIT.stopProgram();
  }
}
