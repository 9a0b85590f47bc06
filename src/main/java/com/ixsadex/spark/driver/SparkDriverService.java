/*
 * Runs an Akka actor system, built through Spark's AkkaUtils, with one driver actor that accepts
 * launch, status and cancel requests, submits jobs through a SparkClient and tells requesters when
 * each job finishes. start must run once the SparkClient exists: run builds the actor system and
 * the actor, then registerService sends the actor a registration message, which it turns into an
 * ephemeral Zookeeper znode under one of two parent paths chosen by the scripted flag. The actor
 * keeps per-job response holders behind a lock and moves them into a bounded, expiring cache when
 * a job completes, so later status or cancel requests still find them. Shutdown comes from a
 * ShutdownRequest, a quarantine of the actor's own address, or SparkClient state events on the
 * shared EventBus; each posts a CLI shutdown event carrying an EXIT_CODE value, and postStop
 * removes the znode.
 */
package com.ixsadex.spark.driver;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.DeadLetter;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorContext;
import akka.japi.Creator;
import akka.remote.DisassociatedEvent;
import akka.remote.QuarantinedEvent;
import akka.remote.RemotingLifecycleEvent;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.SparkDriverRegistration;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.service.CLIMain;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.client.BaseSparkClientProxy;
import com.ixsadex.spark.client.SparkClient;
import com.ixsadex.spark.client.SparkClient.SparkJobInfo;
import com.ixsadex.spark.client.SparkClient.SparkResponse;
import com.ixsadex.spark.job.SparkJob;

import java.io.Closeable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.apache.spark.SparkConf;
import org.apache.spark.util.AkkaUtils;
import org.apache.zookeeper.CreateMode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Tuple2;

/**
 * Service registered in Zookeeper that holds an ActorSystem
 * listening to the Spark Driver.
 */
public class SparkDriverService implements Closeable {

  /**
   * Numeric process exit codes carried by the CLI shutdown event and decoded again by
   * DriverExited.toString.
   */
  public enum EXIT_CODE {
    SHUTDOWN(1),
    IDLE_SHUTDOWN(2),
    FATAL_ERROR(3),
    KILLED_EXTERNAL(4),
    QUARANTINED(5),
    UNKNOWN(255);

    private int value;
    EXIT_CODE(int value) { this.value = value; }
    public int getValue() { return value; }

    /**
     * Linear scan over the constants; any number not listed, such as 0 or 6, falls through to
     * UNKNOWN.
     */
    public static EXIT_CODE get(int value) {
      for (EXIT_CODE c : EXIT_CODE.values()) {
        if (c.getValue() == value) return c;
      }
      return UNKNOWN;
    }
  }


  private static final Logger log = LoggerFactory.getLogger(SparkDriverService.class);

  /**
   * Used both to create the actor system and to build URLs in getAkkaUrl, so the two always agree.
   */
  private static final String SYSTEM_NAME = "fusionDriver";
  private static final String ACTOR_NAME = "Driver";
  /**
   * Parent znodes for driver registrations; driverZnodePath picks one by the scripted flag.
   */
  public static final String ZK_REGISTRATION_PATH = "/spark-drivers";
  public static final String ZK_SCRIPTED_REGISTRATION_PATH = "/spark-drivers-scripted";

  private final String hostname;
  private final ObjectMapper mapper;
  private final EventBus eventBus;
  private final ConfigurationComponent configurationComponent;
  /**
   * Decides both the actor name and the Zookeeper parent path for this driver.
   */
  private final boolean scripted;
  /**
   * Stays null until start runs, because the client is handed in there rather than injected in the
   * constructor.
   */
  private SparkClient sparkClient;
  /**
   * Generated once per service instance and sent in the registration; the actor uses it as the
   * znode name.
   */
  private final String id;

  /**
   * Both set by run; close does nothing while actorSystem is still null.
   */
  private ActorSystem actorSystem;
  private ActorRef driverActor;

  @Inject
  public SparkDriverService(ConfigurationComponent configurationComponent,
                            ObjectMapper mapper, EventBus eventBus)
  {
    this.hostname = configurationComponent.getAppHostname();
    this.configurationComponent = configurationComponent;
    this.id = UUIDUtils.timedRandomId();
    this.mapper = mapper;
    this.eventBus = eventBus;
    // Defaults to false, so drivers are unscripted unless configured otherwise.
    scripted = configurationComponent.getBoolean("fusion.spark.client.scripted", false);
    log.info("SparkDriverService init'ing on: "+hostname+", scripted? "+scripted);
  }

  /**
   * The client is stored before run because run passes sparkClient into the actor's props;
   * reversing the steps would build the actor with a null client. Registration is skipped unless
   * run reports a positive port.
   */
  @WhenReady
  public void start(SparkClient client, CuratorComponent curatorComponent) throws Exception {
    log.info("SparkDriverService starting on: "+hostname+", client: "+client);
    this.sparkClient = client;
    int port = run(curatorComponent);
    if (port > 0) {
      registerService(driverActor, port);
    }
  }

  /**
   * The registration goes to the actor as a message rather than being written here, so the actor
   * records the id it later uses to unregister. tell is asynchronous: this returns before the
   * znode exists.
   */
  public void registerService(ActorRef actor, int port) throws Exception {
    final SparkDriverRegistration registration = new SparkDriverRegistration(id, hostname, port, scripted);
    log.debug("Asking actor to register in Zookeeper");
    actor.tell(registration, ActorRef.noSender());
  }

  @Override
  @PreDestroy
  public void close() {
    log.info("Shutting down actor system");
    if (actorSystem != null) {
      try {
        actorSystem.shutdown();
      } catch (Exception e) {
        log.error("Error stopping server: ", e);
      }
    }
  }

  /**
   * Returns the port the actor system actually bound, which start then registers. Any failure is
   * logged and rethrown to the caller.
   */
  public int run(CuratorComponent curatorComponent) {
    try {
      final String actorName = getActorName(scripted);
      log.info("Creating actor system");
      final Tuple2<ActorSystem, Object> actorSystemAndPort =
              createActorSystemWithPort(configurationComponent);
      // The tuple's second element is an untyped Object, so it is converted through its string
      // form.
      final int  port = Integer.parseInt(actorSystemAndPort._2().toString());
      actorSystem = actorSystemAndPort._1();
      // The actor is named by getActorName so that getAkkaUrl, which uses the same name under
      // /user, can reach it remotely.
      driverActor = actorSystem.actorOf(DriverActor.props(eventBus, sparkClient, curatorComponent, mapper, scripted), actorName);
      // Undeliverable messages in this system are routed to a DeadLetterActor instead of only
      // being dropped.
      final ActorRef deadLetter = actorSystem.actorOf(BaseSparkClientProxy.DeadLetterActor.props());
      actorSystem.eventStream().subscribe(deadLetter, DeadLetter.class);
      log.info("server is listening on "+port+". Driver actor is available at "+driverActor);
      return port;
    } catch (Exception e) {
      log.error("Error starting server: ", e);
      throw e;
    }
  }

  /**
   * Create the Spark Actor System that is used by the Spark Driver
   */
  protected static Tuple2<ActorSystem, Object> createActorSystemWithPort(final ConfigurationComponent configurationComponent) {
    final SparkConf sparkConf = new SparkConf();

    // Try to get hadoop home
    String hadoopHome = SparkUtil.getHadoopHome(configurationComponent);
    if (hadoopHome != null) {
      sparkConf.set("spark.executorEnv.HADOOP_HOME", hadoopHome);
      // Also set as a JVM property so Hadoop code running in this process sees the same home as
      // the executors.
      System.setProperty("hadoop.home.dir", hadoopHome);
    }

    // Set the Serializer and optimizations
    SparkUtil.setSerializerProperties(sparkConf);

    // Set Spark-specific configs
    SparkUtil.setSparkProperties(sparkConf, configurationComponent.getConfiguration());

    // Get the Akka port from config
    Integer akkaPort = configurationComponent.getInt("akka.remote.netty.tcp.port", 8600);
    log.info("akkaPort configured to "+akkaPort);

    final org.apache.spark.SecurityManager sm = new org.apache.spark.SecurityManager(sparkConf, Option.empty());
    // The returned tuple pairs the actor system with its bound port; callers should use that port
    // rather than akkaPort when advertising the driver.
    return AkkaUtils.createActorSystem(SYSTEM_NAME, configurationComponent.getAppHostname(),
                                       akkaPort, sparkConf, sm);
  }

  /**
   * Same setup as createActorSystemWithPort, discarding the port.
   */
  public static ActorSystem createActorSystem(final ConfigurationComponent configurationComponent) {
    return createActorSystemWithPort(configurationComponent)._1();
  }

  public static String getAkkaUrl(final SparkDriverRegistration registration) {
    return "akka.tcp://"+SYSTEM_NAME+"@"+registration.getHostname()+":"+
                        registration.getPort()+"/user/"+getActorName(registration.getScripted());
  }

  /**
   * Scripted drivers get "Driver-scripted", others "Driver", so both kinds can have distinct names
   * and URLs.
   */
  private static String getActorName(boolean scripted) {
    return ACTOR_NAME+(scripted ? "-scripted" : "");
  }

  /**
   * For driver id abc, unscripted, the path is /spark-drivers/abc; scripted gives
   * /spark-drivers-scripted/abc.
   */
  public static String driverZnodePath(String driverId, boolean scripted) {
    return String.format("%s/%s", (scripted ? SparkDriverService.ZK_SCRIPTED_REGISTRATION_PATH : SparkDriverService.ZK_REGISTRATION_PATH), driverId);
  }

  // The actor
  public static class DriverActor extends UntypedActor {

    private static final Logger log = LoggerFactory.getLogger(DriverActor.class);

    /**
     * Runs Responder callbacks when jobs finish, off the actor's own message thread.
     */
    ExecutorService responsePool = Executors.newCachedThreadPool();

    private final EventBus eventBus;
    private final SparkClient sparkClient;
    private final CuratorComponent curatorComponent;
    private final ObjectMapper mapper;
    /**
     * Null until a SparkDriverRegistration message arrives; both registerService and
     * unregisterService build the znode path from it.
     */
    private String id;
    private SparkClient.StateListener stateListener;

    /**
     * Shared between the actor thread (launch, status, cancel handlers) and responsePool threads
     * (Responder), hence the lock around every access. Finished jobs stay in the cache for up to
     * 60 minutes after completion, with at most 100 entries kept.
     */
    private static class ResponseHolders {
      private ReentrantLock lock = new ReentrantLock();
      private Map<String, SparkResponseHolder> responses = new HashMap<String, SparkResponseHolder>();
      private Cache<String, SparkResponseHolder> completed =
        CacheBuilder.newBuilder().maximumSize(100)
          .expireAfterWrite(60, TimeUnit.MINUTES).build();

      /**
       * A duplicate id replaces the earlier holder, with only a warning logged.
       */
      public void addResponseHolder(String id, SparkResponseHolder holder) {
        lock.lock();
        try {
          SparkResponseHolder previous = responses.put(id, holder);
          if (previous != null) {
            log.warn("Adding new response holder for already active job! "+previous);
          }
        } finally {
          lock.unlock();
        }
      }
      /**
       * Returns a copy so callers can iterate it after the lock is released.
       */
      public Set<String> getActiveJobs() {
        lock.lock();
        try {
          return new HashSet<String>(responses.keySet());
        } finally {
          lock.unlock();
        }
      }
      /**
       * Moves a holder from the active map to the completed cache; an unknown id only logs a
       * warning.
       */
      public void complete(String id) {
        lock.lock();
        try {
          SparkResponseHolder holder = responses.remove(id);
          if (holder != null) {
            completed.put(id, holder);
          } else {
            log.warn("Asked to complete unknown job id: "+id+", known active jobs: "+responses.keySet());
          }
        } finally {
          lock.unlock();
        }
      }
      /**
       * Looks in active jobs first, then in completed ones; returns null once a completed entry
       * has expired or been evicted.
       */
      public SparkResponseHolder getResponseHolder(String id) {
        lock.lock();
        try {
          SparkResponseHolder res = responses.get(id);
          if (res != null) return res;
          return completed.getIfPresent(id);
        } finally {
          lock.unlock();
        }
      }
    }

    private final ResponseHolders responseHolders = new ResponseHolders();

    private final boolean scripted;

    public DriverActor(EventBus eventBus, SparkClient sparkClient, CuratorComponent curatorComponent, ObjectMapper mapper, boolean scripted) {
      this.eventBus = eventBus;
      this.sparkClient = sparkClient;
      this.curatorComponent = curatorComponent;
      this.mapper = mapper;
      this.scripted = scripted;

      // The listener is kept in a field so postStop can unregister it from the bus.
      this.eventBus.register(stateListener = new SparkClient.StateListener() {
        // Set on the first shutdown-type event so unregistration and shutdown run at most once for
        // this listener.
        private boolean ignoreEvents = false;
        @Override
        @Subscribe
        public void onEvent(SparkClient.StateEvent event) {
          // Once we're in shutdown mode, we should ignore other events
          if (ignoreEvents) {
            return;
          }
          // Only these three event types end the driver; every other type is logged and ignored.
          if (event.type == SparkClient.StateEvent.Type.KILLED_APP_EXTERNAL ||
              event.type == SparkClient.StateEvent.Type.FATAL_ERROR_SHUTDOWN ||
              event.type == SparkClient.StateEvent.Type.IDLE_SHUTDOWN)
          {
            log.info("Shutting down due to SparkClient event: "+event.type);
            ignoreEvents = true;
            try {
              unregisterService();
            } catch (Exception e) {
              log.error("Error unregistering service", e);
            }
            int exitCode;
            // For example, IDLE_SHUTDOWN becomes exit code 2 and KILLED_APP_EXTERNAL becomes 4.
            switch (event.type) {
              case KILLED_APP_EXTERNAL:
                exitCode = EXIT_CODE.KILLED_EXTERNAL.getValue();
                break;
              case IDLE_SHUTDOWN:
                exitCode = EXIT_CODE.IDLE_SHUTDOWN.getValue();
                break;
              case FATAL_ERROR_SHUTDOWN:
                exitCode = EXIT_CODE.FATAL_ERROR.getValue();
                break;
              default:
                log.warn("Unexpected event type: "+event);
                exitCode = EXIT_CODE.FATAL_ERROR.getValue();
                break;
            }
            // Runs on whatever thread posted the event to the EventBus, not on the actor's message
            // thread.
            DriverActor.this.shutdown(event.type.toString(), exitCode);
          } else {
            log.info("Ignorable SparkClient event: "+event);
          }
        }
      });
    }

    public void preStart() throws Exception {
      log.info("Starting!");
      // Subscribing here is what delivers DisassociatedEvent and QuarantinedEvent into onReceive.
      context().system().eventStream().subscribe(self(), RemotingLifecycleEvent.class);
    }
    /**
     * Every stop path ends here, so the znode is deleted and the listener detached even when
     * shutdown did not unregister first.
     */
    public void postStop() throws Exception { log.info("Stopping..."); eventBus.unregister(stateListener); unregisterService(); }

    /**
     * Each message type goes to its handler; any Throwable is logged and rethrown so Akka
     * supervision sees the failure.
     */
    public void onReceive(Object message) throws Exception {
      log.debug("Got a "+message);
      try {
        if (message instanceof LaunchRequest) {
          log.debug("Got a LaunchRequest: " + message);
          handleLaunchRequest((LaunchRequest) message);

        } else if (message instanceof StatusRequest) {
          log.debug("Got a StatusRequest: "+message);
          handleStatusRequest((StatusRequest) message);

        } else if (message instanceof CancelRequest) {
          log.debug("Got a CancelRequest: "+message);
          handleCancelRequest((CancelRequest) message);

        } else if (message instanceof ShutdownRequest) {
          log.warn("Received a shutdown request from "+sender()+"; shutting down");
          // Unregistering first removes the znode before the system goes down; postStop's second
          // call checks existence, so it does nothing once the node is gone.
          unregisterService();
          shutdown("ShutdownRequest", EXIT_CODE.SHUTDOWN.getValue());

        } else if (message instanceof SparkDriverRegistration) {
          // The id field must be set before registerService, which builds the path from the field
          // rather than from the message.
          id = ((SparkDriverRegistration)message).getId();
          registerService(curatorComponent, (SparkDriverRegistration)message);

        } else if (message instanceof DisassociatedEvent) {
          log.info("Received word that "+((DisassociatedEvent)message).getRemoteAddress()+" disassociated");

        } else if (message instanceof QuarantinedEvent) {
          // Quarantine of another address is ignored; only this actor system's own address
          // triggers shutdown.
          if (isMe(((QuarantinedEvent)message).address())) {
            log.error("Received word that I have been quarantined. Shutting down");
            shutdown("QuarantinedEvent", EXIT_CODE.QUARANTINED.getValue());
          }

        } else if (message instanceof Terminated) {
          log.info("Got a termination message for "+((Terminated) message).actor()+": "+message.toString());

        } else {
          log.debug("Didn't understand request of type "+message.getClass());
          unhandled(message);
        }
      } catch (Throwable e) {
        log.error("Unhandled error in driver. Failing!", e);
        throw e;
      }
    }

    protected boolean isMe(Address address) {
      // A null address is never treated as this actor's address.
      return address != null && address.equals(self().path().address());
    }

    /**
     * Tells every sibling under the same parent a DriverShutdown, stops this actor, posts the CLI
     * shutdown event with the exit code, then shuts down the whole actor system. Nothing happens
     * when there is no context.
     */
    public void shutdown(String cause, int exitCode) {
      log.info("Shutting down: "+cause);
      final UntypedActorContext ctx = getContext();
      if (ctx != null) {
        ctx.actorSelection("../*").tell(new DriverShutdown(cause), self());
        ctx.stop(self());
        eventBus.post(new CLIMain.ShutdownEvent("Shutdown requested: "+cause, exitCode));
        ctx.system().shutdown();
      }
    }

    /**
     * Replies with the Boolean from cancel(true), which interrupts a running job; an unknown id
     * gets false, and a null id gets no reply at all.
     */
    public void handleCancelRequest(CancelRequest message) {
      final String id = message.getJobId();
      if (id != null) {
        final SparkResponseHolder response = responseHolders.getResponseHolder(id);
        if (response != null) {
          final boolean taskCancelled = response.response.cancel(true);
          sender().tell(taskCancelled, self());
        } else {
          log.warn("Got a cancel request for job "+id+" but we have no job by that name. Known active jobs: "+responseHolders.getActiveJobs());
          sender().tell(false, self());
        }
      }
    }

    /**
     * Status entries are sorted and only the last ten are kept; with 25 entries, positions 15
     * through 24 are sent. A null id gets no reply.
     */
    public void handleStatusRequest(StatusRequest message) {
      final String id = message.getJobId();
      if (id != null) {
        final SparkResponseHolder response = responseHolders.getResponseHolder(id);
        if (response != null) {
          List<SparkJobInfo> jobs = response.response.getStatus();
          if (jobs != null) {
            // Sorting changes the list returned by getStatus in place.
            Collections.sort(jobs);
            if (jobs.size() > 10) {
              // subList is only a view, so the tail is copied into a new list before it is sent.
              jobs = new ArrayList<SparkJobInfo>(jobs.subList(jobs.size() - 10, jobs.size()));
            }
          } else {
            jobs = Collections.emptyList();
          }
          final StatusResponse statusResponse = new StatusResponse(response.response.getId(), jobs);
          log.debug("Sending status response back to "+sender()+" with status "+statusResponse);
          sender().tell(statusResponse, self());
          // The launch's original requester also gets the status when someone else asked for it.
          if (!response.replyTo.equals(sender())) {
            response.replyTo.tell(statusResponse, self());
          }
        } else {
          log.warn("Got a status request for job "+id+" but we have no job by that name. Known active jobs: "+responseHolders.getActiveJobs());
          // An unknown or expired job gets an empty status rather than an error.
          sender().tell(new StatusResponse(id, Collections.<SparkJobInfo>emptyList()), self());
        }
      }
    }

    /**
     * Submits the job, records its holder, attaches a completion listener and answers the sender
     * with a LaunchResponse pairing the request id and the new job id.
     */
    public void handleLaunchRequest(LaunchRequest message) {
      try {
        final SparkResponse response = sparkClient.submitJob(message.getJob());
        // The holder is added before the listener; if the listener ran first on an already
        // finished job, complete would find no holder and it would stay unregistered.
        responseHolders.addResponseHolder(response.getId(), new SparkResponseHolder(response, message.getReplyTo()));
        // sender() is captured now because it changes with each message; the Responder notifies
        // both the launch's replyTo and this sender.
        response.addListener(new Responder(Arrays.asList(message.getReplyTo(), sender()), self(), response), responsePool);
        getSender().tell(new LaunchResponse(message.getRequestId(), response.getId()), self());
      } catch (Exception e) {
        log.error("Error starting job: ", e);
        // Replies with a failed job complete
        String jobId = "failed-"+message.getJob().getJobId();
        final JobComplete jobCompleteMsg = new JobComplete(jobId, Collections.<SparkJobInfo>emptyList(), false, null, e);
        getSender().tell(jobCompleteMsg, self());
        message.getReplyTo().tell(jobCompleteMsg, self());
      }
    }

    /**
     * A Creator lets Props build the actor with these constructor arguments.
     */
    public static Props props(final EventBus eventBus,
                              final SparkClient sparkClient,
                              final CuratorComponent curatorComponent,
                              final ObjectMapper mapper,
                              final boolean scripted)
    {
      return Props.create(new Creator<DriverActor>() {
        @Override
        public DriverActor create() throws Exception {
          return new DriverActor(eventBus, sparkClient, curatorComponent, mapper, scripted);
        }
      });
    }

    /**
     * Inner, non-static class so it can reach responseHolders; it runs once a job's response is
     * done.
     */
    private class Responder implements Runnable {
      private final List<ActorRef> replyTo;
      private final SparkResponse response;
      private final ActorRef from;

      public Responder(List<ActorRef> replyTo, ActorRef from, SparkResponse response) {
        this.replyTo = replyTo;
        this.from = from;
        this.response = response;
      }

      @Override
      public void run() {
        log.debug("Recording job complete "+ response.getId()+" with status"+ response.getStatus());
        // The constructor reads the result with get, which does not wait here because the job has
        // already finished.
        final JobComplete jobCompleteMsg = new JobComplete(response);
        log.debug("Sending job complete message "+jobCompleteMsg.toString());
        for (ActorRef actorRef : replyTo) {
          actorRef.tell(jobCompleteMsg, from);
        }
        // The holder moves to the completed cache only after all replies are sent, so status
        // requests arriving meanwhile still find it.
        responseHolders.complete(response.getId());
      }
    }

    /**
     * Replaces any existing znode for this id with an ephemeral one holding the registration as
     * JSON; ephemeral nodes vanish when the Zookeeper session ends. Synchronized because
     * unregisterService can run on the EventBus thread.
     */
    private synchronized void registerService(CuratorComponent curatorComponent, final SparkDriverRegistration registration) throws Exception {
      String znodeId = driverZnodePath(id, scripted);

      log.debug("Registering in Zookeeper under "+znodeId);
      // Remove a znode left over from a previous registration, if any
      try {
        if (curatorComponent.get().checkExists().forPath(znodeId) != null) {
          curatorComponent.get().delete().forPath(znodeId);
        }
      } catch (Exception exc) {
        // A failed delete is logged and ignored; the create below may then fail if the node is
        // still there, and that exception propagates out of onReceive.
        log.debug("Failed to delete znode {} due to: {}", znodeId, exc);
      }
      curatorComponent.get().create().creatingParentsIfNeeded().
        withMode(CreateMode.EPHEMERAL).forPath(znodeId, mapper.writeValueAsBytes(registration));
    }

    /**
     * Checks before deleting, so repeated calls after the node is gone are no-ops.
     */
    private synchronized void unregisterService() throws Exception {
      String path = driverZnodePath(id, scripted);
      if (curatorComponent.get().checkExists().forPath(path) != null) {
        curatorComponent.get().delete().forPath(path);
      }
    }
  }

  /**
   * Pairs a job's response with the requester named in its LaunchRequest so status updates can be
   * forwarded there.
   */
  private static class SparkResponseHolder {
    final SparkResponse response;
    final ActorRef replyTo;

    private SparkResponseHolder(SparkResponse response, ActorRef replyTo) {
      this.response = response;
      this.replyTo = replyTo;
    }

    @Override
    public String toString() {
      return "SparkResponseHolder{" +
        "response=" + response +
        ", replyTo=" + replyTo +
        '}';
    }
  }

  /**
   * Sent to the driver actor to start a job; replyTo gets the job's completion and forwarded
   * status.
   */
  public static class LaunchRequest implements Serializable {
    private final String requestId;
    private final SparkJob job;
    private final ActorRef replyTo;

    public LaunchRequest(String requestId, SparkJob job, ActorRef replyTo) {
      this.requestId = requestId;
      this.job = job;
      this.replyTo = replyTo;
    }

    public String getRequestId() {
      return requestId;
    }

    public SparkJob getJob() {
      return job;
    }

    public ActorRef getReplyTo() {
      return replyTo;
    }

    @Override
    public String toString() {
      return "LaunchRequest{" +
          "requestId='" + requestId + '\'' +
          ", job=" + job +
          ", replyTo=" + replyTo +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof LaunchRequest)) return false;

      LaunchRequest that = (LaunchRequest) o;

      if (requestId != null ? !requestId.equals(that.requestId) : that.requestId != null) return false;
      if (job != null ? !job.equals(that.job) : that.job != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = requestId != null ? requestId.hashCode() : 0;
      result = 31 * result + (job != null ? job.hashCode() : 0);
      return result;
    }
  }

  /**
   * Reply to a LaunchRequest linking the caller's request id to the job id the SparkClient
   * assigned.
   */
  public static class LaunchResponse implements Serializable {
    final String jobId;
    final String requestId;

    public LaunchResponse(String requestId, String jobId) {
      this.jobId = jobId;
      this.requestId = requestId;
    }

    public String getJobId() {
      return jobId;
    }

    public String getRequestId() {
      return requestId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof LaunchResponse)) return false;

      LaunchResponse that = (LaunchResponse) o;

      if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
      if (requestId != null ? !requestId.equals(that.requestId) : that.requestId != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = jobId != null ? jobId.hashCode() : 0;
      result = 31 * result + (requestId != null ? requestId.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("LaunchResponse{");
      sb.append("jobId='").append(jobId).append('\'');
      sb.append(", requestId='").append(requestId).append('\'');
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Final outcome of a job, sent to the launch's replyTo and sender; on submit failure jobId
   * carries the failed- prefix and exception is set.
   */
  public static class JobComplete implements Serializable {
    String jobId;
    Object responseObject;
    Throwable exception;
    List<SparkJobInfo> jobStatus;
    boolean cancelled = false;

    public JobComplete(String jobId, List<SparkJobInfo> jobStatus, boolean cancelled, Object responseObject, Throwable exception) {
      this.jobId = jobId;
      this.jobStatus = jobStatus;
      this.cancelled = cancelled;
      this.responseObject = responseObject;
      this.exception = exception;
    }

    /**
     * jobId, status and cancelled are read before get, so they stay filled when get throws; an
     * ExecutionException is unwrapped to its cause.
     */
    public JobComplete(SparkResponse<?> response) {
      try {
        this.jobId = response.getId();
        this.jobStatus = response.getStatus();
        cancelled = response.isCancelled();
        responseObject = response.get();
        exception = null;
      } catch (InterruptedException e) {
        exception = e;
      } catch (ExecutionException e) {
        exception = e.getCause();
      }
    }

    public String getJobId() {
      return jobId;
    }

    public Object getResponseObject() {
      return responseObject;
    }

    public Throwable getException() {
      return exception;
    }

    public List<SparkJobInfo> getJobStatus() {
      return jobStatus;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("JobComplete{");
      sb.append("jobId='").append(jobId).append('\'');
      sb.append(", responseObject=").append(responseObject);
      sb.append(", exception=").append(exception);
      sb.append(", jobStatus=").append(jobStatus);
      sb.append(", cancelled=").append(cancelled);
      sb.append('}');
      return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof JobComplete)) return false;

      JobComplete that = (JobComplete) o;

      if (cancelled != that.cancelled) return false;
      if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
      if (responseObject != null ? !responseObject.equals(that.responseObject) : that.responseObject != null)
        return false;
      if (exception != null ? !exception.equals(that.exception) : that.exception != null) return false;
      return jobStatus != null ? jobStatus.equals(that.jobStatus) : that.jobStatus == null;

    }

    @Override
    public int hashCode() {
      int result = jobId != null ? jobId.hashCode() : 0;
      result = 31 * result + (responseObject != null ? responseObject.hashCode() : 0);
      result = 31 * result + (exception != null ? exception.hashCode() : 0);
      result = 31 * result + (jobStatus != null ? jobStatus.hashCode() : 0);
      result = 31 * result + (cancelled ? 1 : 0);
      return result;
    }
  }

  /**
   * Asks the driver to cancel a job by id; the reply is a Boolean.
   */
  public static class CancelRequest implements Serializable {
    private final String jobId;

    public CancelRequest(String id) {
      this.jobId = id;
    }

    public String getJobId() {
      return jobId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CancelRequest that = (CancelRequest) o;

      return jobId != null ? jobId.equals(that.jobId) : that.jobId == null;

    }

    @Override
    public int hashCode() {
      return jobId != null ? jobId.hashCode() : 0;
    }
  }

  /**
   * Asks for a job's status by id; answered with a StatusResponse.
   */
  public static class StatusRequest implements Serializable {
    private final String jobId;

    public StatusRequest(String id) {
      this.jobId = id;
    }

    public String getJobId() {
      return jobId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof StatusRequest)) return false;

      StatusRequest that = (StatusRequest) o;

      return jobId != null ? jobId.equals(that.jobId) : that.jobId == null;

    }

    @Override
    public int hashCode() {
      return jobId != null ? jobId.hashCode() : 0;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("StatusRequest{");
      sb.append("jobId='").append(jobId).append('\'');
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Carries at most ten status entries when built by handleStatusRequest, or an empty list for
   * unknown jobs.
   */
  public static class StatusResponse implements Serializable {
    final String jobId;
    final List<SparkClient.SparkJobInfo> jobStatus;

    public StatusResponse(String id, List<SparkClient.SparkJobInfo> status) {
      this.jobId = id;
      this.jobStatus = status;
    }

    public String getJobId() {
      return jobId;
    }

    public List<SparkClient.SparkJobInfo> getJobStatus() {
      return jobStatus;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof StatusResponse)) return false;

      StatusResponse that = (StatusResponse) o;

      if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
      return jobStatus != null ? jobStatus.equals(that.jobStatus) : that.jobStatus == null;

    }

    @Override
    public int hashCode() {
      int result = jobId != null ? jobId.hashCode() : 0;
      result = 31 * result + (jobStatus != null ? jobStatus.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("StatusResponse{");
      sb.append("jobId='").append(jobId).append('\'');
      sb.append(", jobStatus=").append(jobStatus);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Marker message; any instance makes the driver unregister and shut down with SHUTDOWN.
   */
  public static class ShutdownRequest implements Serializable {
  }

  /**
   * Sent by shutdown to sibling actors, carrying the cause text.
   */
  public static class DriverShutdown implements Serializable {
    final String message;

    public DriverShutdown(String message) {
      this.message = message;
    }

    public String getMessage() { return message; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DriverShutdown that = (DriverShutdown) o;

      return message != null ? message.equals(that.message) : that.message == null;

    }

    @Override
    public int hashCode() {
      return message != null ? message.hashCode() : 0;
    }

    @Override
    public String toString() {
      return "DriverShutdown{" +
          "message='" + message + '\'' +
          '}';
    }
  }

  /**
   * Wraps an exit code; toString decodes it, so 5 prints as DriverExited{exitCode=5
   * (QUARANTINED)}.
   */
  public static class DriverExited {
    private int exitCode;

    public DriverExited(int exitCode) {
      this.exitCode = exitCode;
    }
    public int getExitCode() { return exitCode; }

    @Override
    public String toString() {
      return "DriverExited{"+
          "exitCode="+exitCode+" (" + EXIT_CODE.get(exitCode) + ")"+
          '}';
    }
  }
}
