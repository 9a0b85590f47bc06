package com.ixsadex.connectors.fileupload;

import static org.junit.Assert.assertEquals;

import static com.ixsadex.apollo.shell.ShellIT.JSON;
import static com.ixsadex.apollo.shell.ShellIT.send;
import static org.junit.Assert.assertEquals;

import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * A file upload datasource (lucid.fileupload) crawls the blob it names, through the running
 * program: the fetcher finds the blob's manifest in the blobs collection, reads its content from
 * the blob store and parses it with the datasource's parser, each parsed document reaching the
 * datasource's collection.
 */
public class FileUploadCrawlTest {

  @Test
  public void parsesTheUploadedFileIntoDocuments() throws Exception {
    String api = ConnectorsClassicWebappIT.API;
    assertEquals(200, send("PUT", api + "/blobs/prices.txt", "text/plain", "lamp 20\ndesk 150\n").getResponseCode());
    send("POST", api + "/parsers", JSON, "{\"id\":\"lines\",\"enableMediaTypeDetection\":true,\"maxParserDepth\":16,"
        + "\"parserStages\":[{\"type\":\"text\",\"id\":\"t\",\"splitLines\":true}]}").getResponseCode();
    ConnectorConfig connector = new ConnectorConfig("lucid.fileupload", null, null, null, FileUploadFetcher.class.getName(), null, null,
        null, null, null, null, Collections.singletonMap("fileupload", FileUploadType.class.getName()), null);
    DataSource ds = new DataSource("prices-upload", "lucid.fileupload", "fileupload");
    ds.setParserId("lines");
    ds.setProperty(FileUploadType.FILE_ID, "prices.txt");

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled, "_lw_parser_resource_name_s", "body_t");
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals(2, status.getCounter("new"));
    assertEquals(crawled.toString(), "[prices.txt lamp 20, prices.txt desk 150]", crawled.values().toString());
  }
}
