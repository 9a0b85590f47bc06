package com.ixsadex.connectors.anda;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.core.WireMockConfiguration;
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
    // One key: the service account's (alias "privatekey"), and the certificate WireMock shows for Google's hosts.
    String key = new File(dir.getRoot(), "service-account.p12").getPath();
    keyFor(key, "privatekey", "notasecret", "www.googleapis.com", "oauth2.googleapis.com");
    google = new WireMockServer(proxyOptions(key, "notasecret").usingFilesUnderClasspath("saas/googledrive"));
    google.start();
    proxyThrough(google, key, "notasecret");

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

  /**
   * Writes a key pair for the hosts into a PKCS12 keystore, as the certificate WireMock shows for them (named in it,
   * so WireMock generates none; it can sign certificates, as WireMock's CA keystore must hold one that can).
   */
  public static void keyFor(String keystore, String alias, String password, String... hosts) throws Exception {
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
        "-keyalg", "RSA", "-dname", "CN=" + hosts[0], "-ext", "SAN=dns:" + String.join(",dns:", hosts),
        "-ext", "KU=digitalSignature,keyEncipherment,keyCertSign",
        "-storetype", "PKCS12", "-keystore", keystore, "-storepass", password).inheritIO().start();
    assertEquals(0, keytool.waitFor());
  }

  /** WireMock as an HTTPS proxy that answers for the keystore's hosts with its certificate. */
  public static WireMockConfiguration proxyOptions(String keystore, String password) {
    return options().dynamicPort().enableBrowserProxying(true)
        .keystorePath(keystore).keystoreType("PKCS12").keystorePassword(password).keyManagerPassword(password)
        .caKeystorePath(keystore).caKeystoreType("PKCS12").caKeystorePassword(password);
  }

  /** Makes the started WireMock the JVM's HTTPS proxy, the JVM trusting the keystore's certificate. */
  public static void proxyThrough(WireMockServer proxy, String keystore, String password) throws Exception {
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(KeyStore.getInstance(new File(keystore), password.toCharArray()));
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    System.setProperty("https.proxyHost", "localhost");
    System.setProperty("https.proxyPort", String.valueOf(proxy.port()));
  }
}
