/*
 * Runs the slack message service against a local SlackServer with the channels "alerts" and
 * "ops-errors". The service connects through its proxy setting on that server's port. It trusts
 * the server's certificate because startSlack points the JVM's javax.net.ssl trust-store
 * properties at the server's PKCS12 store. stopSlack restores the earlier values and clears any
 * that were unset.
 */
package com.ixsadex.apollo.messaging.slack;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.MessageService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import localslack.SlackServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A "slack" message service, built from its stored configuration, connects through its proxy
 * setting to the Slack stand-in (which answers as slack.com) and posts the rendered message to the
 * channel named in the message.
 */
public class SlackMessageServiceTest {

  /**
   * The system properties overwritten for each test. The values array in startSlack follows the
   * same order.
   */
  private static final String[] TRUST = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"};

  private SlackServer slack;
  private MessageService service;
  private final Map<String, String> oldTrust = new HashMap<>();

  @Before
  public void startSlack() throws Exception {
    slack = new SlackServer(0, "alerts", "ops-errors");
    String[] values = {slack.getTrustStore(), "PKCS12", slack.getTrustStorePassword()};
    for (int i = 0; i < TRUST.length; i++) {
      // The old value, which may be null, is saved before the overwrite so that stopSlack can
      // restore or clear it.
      oldTrust.put(TRUST[i], System.getProperty(TRUST[i]));
      System.setProperty(TRUST[i], values[i]);
    }
    SlackConfiguration config = new ObjectMapper().readValue("{\"type\":\"slack-config\",\"authenticationToken\":\"xoxb-local-1\","
        + "\"useProxy\":true,\"proxyHost\":\"127.0.0.1\",\"proxyPort\":" + slack.getPort() + ","
        + "\"errorChannel\":\"ops-errors\",\"template\":\"<subject> : <body>\"}", SlackConfiguration.class);
    service = new SlackMessageServiceBuilder().build(config);
  }

  @After
  public void stopSlack() throws Exception {
    // service stays null if startSlack throws before build. JUnit still runs this method in that
    // case.
    if (service != null) {
      service.shutdown();
    }
    slack.close();
    oldTrust.forEach((name, value) -> {
      if (value == null) {
        System.clearProperty(name);
      } else {
        System.setProperty(name, value);
      }
    });
  }

  @Test
  public void messageIsPostedToItsChannel() throws Exception {
    MessageResponse response = service.send(new Message("m-1", "slack", Collections.singletonList("alerts"), "fusion",
        "Crawl failed", "web-1 stopped at 42 documents"));

    assertEquals(response.getErrorMessage(), 0, response.getErrorCode());
    assertEquals(1, slack.getMessages().size());
    assertEquals(slack.channelId("alerts"), slack.getMessages().get(0).channel);
    // The template "<subject> : <body>" gives "Crawl failed" + " : " + "web-1 stopped at 42
    // documents".
    assertEquals("Crawl failed : web-1 stopped at 42 documents", slack.getMessages().get(0).text);
  }

  @Test
  public void unknownChannelIsReportedInTheErrorChannel() throws Exception {
    MessageResponse response = service.send(new Message("m-2", "slack", Collections.singletonList("nowhere"), "fusion",
        "Crawl failed", "web-1"));

    // An unknown channel is expected to give error code 3 and two posts to the error channel, in
    // order. The first names the missing channel, and the second names the message id and its
    // channel list.
    assertEquals(3, response.getErrorCode());
    String errors = slack.channelId("ops-errors");
    assertEquals(Arrays.asList(errors + " Can't find channel named: nowhere",
        errors + " No channels found for message: m-2 with channels: [nowhere]"),
        slack.getMessages().stream().map(posted -> posted.channel + " " + posted.text).collect(Collectors.toList()));
  }
}
