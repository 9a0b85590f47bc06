/*
 * Drives the messaging resource against an embedded ZooKeeper from Curator's test server and a
 * socket-level SMTP sink, with the scheduler client and message store replaced by in-memory fakes.
 * Setup builds a Curator component through a small Guice injector, starts the sink, then wires a
 * message service manager whose instance lookup returns nothing, so the services seen are those
 * added through the resource plus the log service. The sink records each line of every DATA
 * section in mail, the scheduler proxy records each schedule it receives in schedules, and the
 * tests assert on those lists after calling the resource. JUnit runs setup and teardown around
 * each test method, so every test starts with fresh servers and empty lists.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.messaging.MessageServiceManager;
import com.ixsadex.apollo.messaging.email.SMTPMessageServiceBuilder;
import com.ixsadex.apollo.messaging.log.LoggingMessageServiceBuilder;
import com.ixsadex.apollo.messaging.store.MessageStore;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.apache.curator.test.TestingServer;
import org.apache.curator.x.discovery.ServiceInstance;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * /messaging as the API serves it: a message service configured through the resource is kept in
 * ZooKeeper and sends e-mail to a mail server (a small SMTP sink run by the test); a message with a
 * schedule is stored and handed to the scheduler, whose call back sends it later.
 */
public class MessagingResourceTest {

  /**
   * Embedded ZooKeeper whose connect string the Curator component uses, so it is closed only after
   * Curator in teardown.
   */
  private TestingServer zk;
  private CuratorComponent curator;
  private ServerSocket smtp;
  /**
   * Lines received by the SMTP sink; a copy-on-write list because the sink thread appends while
   * the test thread reads it and prints it in assertion messages.
   */
  private final List<String> mail = new CopyOnWriteArrayList<>();
  /**
   * Schedules captured by the scheduler proxy in call order; the tests expect exactly one after a
   * scheduled send and none when scheduling fails.
   */
  private final List<Schedule> schedules = new CopyOnWriteArrayList<>();
  /**
   * Backing map of the in-memory message store, keyed as type + "/" + id, for example "smtp/m-2".
   */
  private final Map<String, Message> stored = new HashMap<>();
  /**
   * One mapper shared by the manager, the resource and smtpConfig, so configurations are read and
   * written the same way.
   */
  private final ObjectMapper mapper = ObjectMapperFactory.create();
  private MessageServiceManager manager;
  private MessagingResource resource;

  @Before
  public void start() throws Throwable {
    // Passing true starts the server at once, so its connect string can be used on the next line.
    zk = new TestingServer(true);
    CuratorConfiguration curatorConfig = new CuratorConfiguration();
    curatorConfig.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    // Fixed suppliers replace dynamic properties; the startup connect wait is 5000 ms.
    curatorConfig.startupConnectMs = Suppliers.ofInstance(5000);
    // Binds just the configuration, a metrics registry and a dependency manager on a private event
    // bus, from which the CuratorComponent is built.
    Injector core = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(curatorConfig);
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    });
    curator = core.getInstance(CuratorComponent.class);
    // The sink must be listening before smtpConfig is read, since that configuration takes its
    // port from the bound socket.
    startMailServer();

    MessageConfiguration msgConfig = new MessageConfiguration();
    // The same configuration object is passed to both the manager and the resource.
    msgConfig.rateLimit = Suppliers.ofInstance(0);
    msgConfig.storeAllMessages = Suppliers.ofInstance(false);
    // The SMTP and logging builders are the only builders passed in; the anonymous subclass
    // overrides the instance lookup.
    manager = new MessageServiceManager(null, null, null, null,
        ImmutableSet.of(new SMTPMessageServiceBuilder(), new LoggingMessageServiceBuilder()), msgConfig, new MetricRegistry(), mapper) {
      @Override
      protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) {
        return Collections.emptySet(); // no service discovery in this test
      }
    };
    // A dynamic proxy implements the scheduler client: addSchedule records the schedule and
    // returns a map holding its id, and any other method throws with the method's name, so an
    // unexpected scheduler call fails the test.
    SchedulerClientResource scheduler = (SchedulerClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SchedulerClientResource.class}, (proxy, method, args) -> {
          if (!method.getName().equals("addSchedule")) {
            throw new UnsupportedOperationException(method.getName());
          }
          schedules.add((Schedule) args[0]);
          return Collections.singletonMap("id", ((Schedule) args[0]).id);
        });
    // Gives the manager the proxied scheduler and the Curator component before the resource is
    // created and any message is sent.
    manager.whenReady(scheduler, curator);
    // save, load and delete all build the same type/id key, so a message saved with type smtp and
    // id m-2 is found by load("m-2", "smtp"); load and delete take the id before the type.
    MessageStore messages = new MessageStore() {
      @Override
      public void save(Message message) {
        stored.put(message.getType() + "/" + message.getId(), message);
      }

      @Override
      public Message load(String id, String type) {
        return stored.get(type + "/" + id);
      }

      @Override
      public void delete(String id, String type) {
        stored.remove(type + "/" + id);
      }
    };
    // The resource shares the manager, configuration and mapper, and saves scheduled messages into
    // the in-memory store above.
    resource = new MessagingResource(manager, msgConfig, messages, null, mapper);
  }

  private void startMailServer() throws Exception {
    // Port 0 takes a free ephemeral port, with a backlog of 5, bound to the loopback address.
    smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    // One thread serves connections one after another until teardown closes the socket; accept
    // then throws, the exception is swallowed, and the isClosed check ends the loop.
    Thread sink = new Thread(() -> {
      while (!smtp.isClosed()) {
        try (Socket s = smtp.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
          // The greeting goes first, because an SMTP client waits for a 220 line before its first
          // command.
          out.print("220 localhost\r\n");
          out.flush();
          String line;
          while ((line = in.readLine()) != null) {
            // Commands are matched on their first four characters, upper-cased, so HELO, EHLO,
            // MAIL FROM and RCPT TO all get the generic 250 reply; lines shorter than four
            // characters are compared whole.
            String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line;
            if (cmd.equals("DATA")) {
              out.print("354 go ahead\r\n");
              out.flush();
              // Collects lines until the lone dot that ends the data section; headers such as the
              // subject arrive as separate lines, which is what the tests look for.
              while ((line = in.readLine()) != null && !line.equals(".")) {
                mail.add(line);
              }
              // This 250 is flushed by the common flush after the branches.
              out.print("250 queued\r\n");
            } else if (cmd.equals("QUIT")) {
              out.print("221 bye\r\n");
              out.flush();
              // Leaves the read loop; try-with-resources then closes the connection and the thread
              // goes back to accept.
              break;
            } else {
              out.print("250 localhost\r\n");
            }
            out.flush();
          }
        } catch (Exception ignored) {
        }
      }
    });
    // A daemon thread, so a sink still blocked in accept or readLine does not keep the JVM
    // running.
    sink.setDaemon(true);
    sink.start();
  }

  @After
  public void stop() throws Exception {
    // Closing the server socket first ends the sink loop; the manager is shut down before Curator,
    // and Curator before the ZooKeeper server it is connected to.
    smtp.close();
    manager.shutdown();
    curator.close();
    zk.close();
  }

  private MessageServiceConfiguration smtpConfig() throws Exception {
    // Read as the base configuration class, with the type property naming the kind the mapper
    // builds; the port is the sink's and SSL is off, so the client speaks plain SMTP to it.
    return mapper.readValue("{\"type\":\"smtp-config\",\"smtpServer\":\"127.0.0.1\",\"smtpPort\":" + smtp.getLocalPort()
        + ",\"smtpSSLPort\":465,\"useSSL\":false}", MessageServiceConfiguration.class);
  }

  @Test
  public void configuredServiceSendsNowAndOnSchedule() throws Throwable {
    // Adds the SMTP service; the set check that follows shows the log service listed beside it
    // without having been added.
    resource.addService(smtpConfig());
    assertEquals(ImmutableSet.of("log", "smtp"),
        resource.serviceConfigurations().stream().map(MessageServiceConfiguration::getServiceType).collect(Collectors.toSet()));

    // A message with no schedule is sent at once: error code 0 and the subject header in the
    // captured mail confirm delivery.
    MessageResponse now = resource.send(Collections.singletonList(new Message("m-1", "smtp",
        Collections.singletonList("ops@example.org"), "fusion@example.org", "Crawl done", "42 documents indexed.")));
    assertEquals(0, now.getErrorCode());
    assertTrue(mail.toString(), mail.contains("Subject: Crawl done"));

    // A schedule with period "day", interval 1 and the flag true, its other fields null; passing
    // it with the message makes this send a scheduled one.
    Schedule nightly = new Schedule(null, null, null, null, null, null, "day", 1, true, null);
    MessageResponse later = resource.send(Collections.singletonList(new Message("m-2", "smtp",
        Collections.singletonList("ops@example.org"), "fusion@example.org", "Nightly report", "All good.", nightly, null)));
    assertTrue(later.getScheduled().containsKey("m-2"));
    assertEquals(1, schedules.size());
    assertEquals("service://messaging/send/smtp/m-2", schedules.get(0).callParams.uri);
    assertTrue(mail.toString(), !mail.contains("Subject: Nightly report"));

    // Loads the message under the key smtp/m-2 from the store and sends it, so the subject now
    // appears in the mail.
    resource.sendScheduled("smtp", "m-2"); // the scheduler's call
    assertTrue(mail.toString(), mail.contains("Subject: Nightly report"));
  }

  @Test
  public void removedServiceNoLongerSends() throws Throwable {
    resource.addService(smtpConfig());
    // With the service removed, smtp has no service: a plain send reports error code 1 instead of
    // throwing, and no mail arrives.
    resource.removeService("smtp");

    MessageResponse response = resource.send(Collections.singletonList(new Message("m-3", "smtp",
        Collections.singletonList("ops@example.org"), "fusion@example.org", "s", "b")));
    assertEquals(1, response.getErrorCode());
    assertTrue(mail.isEmpty());
    // Removing a service that no longer exists is rejected as a RESTError with status 400.
    try {
      resource.removeService("smtp");
      fail("there is no smtp service left to remove");
    } catch (RESTError expected) {
      assertEquals(400, expected.getHttpStatus());
    }
    // A scheduled message of a type with no service throws MessageException before any schedule
    // reaches the proxy; its recipients and sender are null.
    try {
      resource.send(Collections.singletonList(new Message("m-4", "smtp", null, null, "s", "b",
          new Schedule(null, null, null, null, null, null, "day", 1, true, null), null)));
      fail("a message of a type without service cannot be scheduled");
    } catch (MessageException expected) {
      assertTrue(schedules.isEmpty());
    }
  }
}
