/*
 * Checks the log message service built from a default LoggingMessageServiceConfiguration. Each
 * message's "level" property chooses the log level. A good send is expected to give error code 0
 * and one receipt per logged message. An unknown level is expected to give
 * UNSUPPORTED_LOGGING_LEVEL and no receipt for that message.
 */
package com.ixsadex.apollo.messaging.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.MessagingConstants;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.MessageService;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;

/**
 * The "log" message service that the messaging API always has writes each message, rendered with
 * its template, to the server log at the level the message asks for.
 */
public class LoggingMessageServiceTest {

  private MessageService service;

  @Before
  public void build() throws Exception {
    service = new LoggingMessageServiceBuilder().build(new LoggingMessageServiceConfiguration());
  }

  @Test
  public void messageIsLoggedWithItsTemplate() throws Exception {
    Message msg = new Message("m-1", "log", Collections.singletonList("ops"), "fusion", "Crawl done", "42 docs",
        null, Collections.singletonMap("level", "warn"));

    MessageResponse response = service.send(msg);

    assertEquals(0, response.getErrorCode());
    MessageResponse.Receipt receipt = response.getReceipts().get(0);
    assertEquals("m-1", receipt.messageId);
    // The receipt's sender is expected to end with the chosen level name, here ".warn".
    assertTrue(receipt.sender.endsWith(".warn"));
    // The logged text joins recipient, sender, subject and body: "ops" + ": " + "fusion" + ": " +
    // "Crawl done" + " : " + "42 docs".
    assertEquals("ops: fusion: Crawl done : 42 docs", receipt.properties.get(MessagingConstants.LOGGED_KEY));
  }

  @Test
  public void unknownLevelIsAnError() throws Exception {
    MessageResponse response = service.send(new Message("m-2", "log", Collections.singletonList("ops"), "fusion", "s", "b",
        null, Collections.singletonMap("level", "shout")));

    assertEquals(MessagingConstants.UNSUPPORTED_LOGGING_LEVEL, response.getErrorCode());
    assertTrue(response.getReceipts().isEmpty());
  }

  @Test
  public void errorOfAnEarlierMessageStaysWhenALaterOneIsLogged() throws Exception {
    // Two messages go in one send: m-3 has an unknown level and m-4 logs at info.
    MessageResponse response = service.send(
        new Message("m-3", "log", Collections.singletonList("ops"), "fusion", "s", "b", null,
            Collections.singletonMap("level", "shout")),
        new Message("m-4", "log", Collections.singletonList("ops"), "fusion", "s", "b", null,
            Collections.singletonMap("level", "info")));

    // The error code of m-3 is expected to stay in the response even though m-4 succeeds after it,
    // and only m-4 gets a receipt.
    assertEquals(MessagingConstants.UNSUPPORTED_LOGGING_LEVEL, response.getErrorCode());
    assertEquals(1, response.getReceipts().size());
    assertEquals("m-4", response.getReceipts().get(0).messageId);
  }
}
