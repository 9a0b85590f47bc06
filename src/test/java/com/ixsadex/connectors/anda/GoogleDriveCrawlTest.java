package com.ixsadex.connectors.anda;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Google Drive datasource (the Anda crawl of an FS type, walked by FSFetcher) with a service
 * account against a stand-in of Google's OAuth2 token, Directory and Drive v2 APIs (WireMock with
 * the mappings of saas/googledrive). The SDK's hosts are fixed, so WireMock is the JVM's HTTPS
 * proxy and the JVM trusts its certificate: from the root the crawl lists the domain's users and
 * reaches the files of a user's Drive root and of its subfolder, sending each file's bytes.
 */
public class GoogleDriveCrawlTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private final String proxyHost = System.getProperty("https.proxyHost");
  private final String proxyPort = System.getProperty("https.proxyPort");
  private final SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  private WireMockServer google;

  @After
  public void restore() {
    restore("https.proxyHost", proxyHost);
    restore("https.proxyPort", proxyPort);
    HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
    if (google != null) {
      google.stop();
    }
  }

  private static void restore(String property, String value) {
    if (value == null) {
      System.clearProperty(property);
    } else {
      System.setProperty(property, value);
    }
  }

  @Test
  public void crawlsTheFilesOfTheFoldersOfTheDomainsUsers() throws Exception {
    // One key: the service account's (alias "privatekey"), and the certificate WireMock shows for Google's hosts (named in
    // it, so WireMock generates none; it can sign certificates as WireMock's CA keystore must hold one that can).
    String key = new File(dir.getRoot(), "service-account.p12").getPath();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "privatekey",
        "-keyalg", "RSA", "-dname", "CN=www.googleapis.com", "-ext", "SAN=dns:www.googleapis.com,dns:oauth2.googleapis.com",
        "-ext", "KU=digitalSignature,keyEncipherment,keyCertSign",
        "-storetype", "PKCS12", "-keystore", key, "-storepass", "notasecret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    google = new WireMockServer(options().dynamicPort().usingFilesUnderClasspath("saas/googledrive").enableBrowserProxying(true)
        .keystorePath(key).keystoreType("PKCS12").keystorePassword("notasecret").keyManagerPassword("notasecret")
        .caKeystorePath(key).caKeystoreType("PKCS12").caKeystorePassword("notasecret"));
    google.start();
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(KeyStore.getInstance(new File(key), "notasecret".toCharArray()));
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    System.setProperty("https.proxyHost", "localhost");
    System.setProperty("https.proxyPort", String.valueOf(google.port()));

    Connector connector = DrupalCrawlTest.connector("lucid.googledrive");
    DataSource ds = DrupalCrawlTest.datasource("drive-files", "lucid.googledrive", "googledrive");
    ds.setProperty(AndaType.START_LINKS, Collections.singletonList("root"));
    ds.setProperty("f.fs.serviceAccountId", "crawler@project.iam.gserviceaccount.com");
    ds.setProperty("f.fs.serviceAccountEmail", "admin@example.com");
    ds.setProperty("f.fs.serviceAccountPrivateKeyFile", key);

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = DrupalCrawlTest.crawl(connector, ds, crawled, null);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{plan22|ana@example.com=Q4: ship more, readme21|ana@example.com=Welcome to the team}", crawled.toString());
  }
}
