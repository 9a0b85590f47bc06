/*
 * Runs the smtp message service against a one-connection SMTP sink on a loopback ephemeral port.
 * The sink thread greets with 220 and records every line it reads into received. It answers DATA
 * with 354 and reads the body up to the lone "." line, answers QUIT with 221 and answers anything
 * else with 250. Each service is built by reading an SMTPConfiguration from JSON and passing it to
 * SMTPMessageServiceBuilder.
 */
package com.ixsadex.apollo.messaging.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.MessageService;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An "smtp" message service, built from its stored configuration, delivers an e-mail to a mail
 * server on this machine (a small SMTP sink run by the test).
 */
public class SMTPMessageServiceTest {

  private ServerSocket server;
  /**
   * The sink thread appends to this list and the test thread reads it, so a CopyOnWriteArrayList
   * is used.
   */
  private final List<String> received = new CopyOnWriteArrayList<>();

  @Before
  public void startMailServer() throws Exception {
    // With backlog 1 and a single accept, the sink serves one connection per test, and its thread
    // then ends.
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread sink = new Thread(() -> {
      try (Socket s = server.accept();
           BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
           PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
        // SMTP replies end in CRLF. PrintWriter.println would use the platform line separator, so
        // each reply is written with print, an explicit \r\n and a flush.
        out.print("220 localhost\r\n"); out.flush();
        String line;
        while ((line = in.readLine()) != null) {
          received.add(line);
          // The first four characters, upper-cased, choose the reply. A line shorter than four
          // characters is compared whole, so it matches neither DATA nor QUIT and gets 250.
          String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line;
          if (cmd.equals("DATA")) {
            out.print("354 go ahead\r\n"); out.flush();
            // Body lines are recorded too, which is how the test finds the Subject header and the
            // body text. The "." terminator itself is not added.
            while ((line = in.readLine()) != null && !line.equals(".")) {
              received.add(line);
            }
            out.print("250 queued\r\n");
          } else if (cmd.equals("QUIT")) {
            out.print("221 bye\r\n"); out.flush();
            return;
          } else {
            out.print("250 localhost\r\n");
          }
          out.flush();
        }
      } catch (Exception ignored) {
      }
    });
    // Daemon, so a sink still blocked in accept or readLine cannot keep the JVM running.
    sink.setDaemon(true);
    sink.start();
  }

  @After
  public void stop() throws Exception {
    // Closing the socket makes a pending accept throw, and the sink's catch block swallows that.
    server.close();
  }

  private MessageService service(int port) throws Exception {
    SMTPConfiguration config = new ObjectMapper().readValue("{\"type\":\"smtp-config\",\"smtpServer\":\"127.0.0.1\",\"smtpPort\":" + port
        + ",\"smtpSSLPort\":465,\"useSSL\":false}", SMTPConfiguration.class);
    return new SMTPMessageServiceBuilder().build(config);
  }

  @Test
  public void emailArrivesAtTheMailServer() throws Exception {
    Message msg = new Message("m-1", "smtp", Collections.singletonList("ops@example.org"), "fusion@example.org",
        "Nightly crawl done", "All 42 documents indexed.");

    MessageResponse response = service(server.getLocalPort()).send(msg);

    assertEquals(0, response.getErrorCode());
    assertTrue(received.toString(), received.contains("RCPT TO:<ops@example.org>"));
    assertTrue(received.toString(), received.contains("Subject: Nightly crawl done"));
    assertTrue(received.toString(), received.contains("All 42 documents indexed."));
  }

  @Test
  public void unreachableMailServerFailsTheSend() throws Exception {
    int closedPort = server.getLocalPort();
    // Nothing listens on the port at send time, so the connection is refused, the sink never
    // records a line, and received must stay empty.
    server.close();
    try {
      service(closedPort).send(new Message("m-2", "smtp", Collections.singletonList("ops@example.org"),
          "fusion@example.org", "s", "b"));
      fail("a send to a closed port must fail");
    } catch (MessageException expected) {
      assertTrue(received.isEmpty());
    }
  }

  @Test
  public void omittedPortsTakeTheSchemaDefaults() throws Exception {
    for (String json : new String[] {"{\"type\":\"smtp-config\",\"smtpServer\":\"127.0.0.1\",\"useSSL\":false}",
                                     "{\"type\":\"smtp-config\",\"smtpServer\":\"127.0.0.1\"}"}) {
      SMTPConfiguration config = new ObjectMapper().readValue(json, SMTPConfiguration.class);
      try {
        new SMTPMessageServiceBuilder().build(config).send(new Message("m-3", "smtp",
            Collections.singletonList("ops@example.org"), "fusion@example.org", "s", "b"));
      } catch (MessageException noMailServerThere) {
        // The cause's message is expected to name the host:port that was tried. String.valueOf
        // keeps a null message from throwing inside the assertion.
        String tried = String.valueOf(noMailServerThere.getCause().getMessage());
        assertTrue(tried, tried.contains(json.contains("useSSL") ? "127.0.0.1:25" : "127.0.0.1:465"));
      }
    }
  }
}
