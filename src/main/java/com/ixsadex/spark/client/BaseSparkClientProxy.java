/*
 * Gives callers a lazily created Akka client for a Spark driver. submitJob calls getClient, which
 * on first use builds the static ActorSystem and one ClientActor. The ClientActor finds a driver
 * registration in ZooKeeper or, while holding a distributed Curator mutex, spawns a driver JVM and
 * waits for it to register. Each job gets a ProxySparkResponse future and a
 * JobStatusListenerActor, which receives the driver's replies, polls status with a growing delay
 * and completes the future. State changes are posted on the Guava EventBus, and a listener
 * registered in the constructor copies the latest JVM state into jvmState for getState.
 */
package com.ixsadex.spark.client;

import akka.actor.ActorIdentity;
import akka.actor.ActorNotFound;
import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.Identify;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.dispatch.OnFailure;
import akka.dispatch.OnSuccess;
import akka.japi.Creator;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractFuture;
import com.jayway.awaitility.Awaitility;
import com.ixsadex.apollo.common.models.SparkDriverRegistration;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.exec.ExplicitClassPath;
import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.conf.SparkConfiguration;
import com.ixsadex.spark.driver.SparkDriver;
import com.ixsadex.spark.driver.SparkDriverService;
import com.ixsadex.spark.job.SparkJob;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.ws.rs.NotFoundException;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.StartedProcess;
import org.zeroturnaround.exec.listener.ProcessListener;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Always stores the Akka system and creates it if none exists in the JVM.
 * TODO: Make thread safe
 * TODO: Rename to SparkClientImpl
 */
public class BaseSparkClientProxy implements SparkClient {

  /**
   * Static, so ClientActor and DeadLetterActor log through it as well; JobStatusListenerActor
   * declares its own logger, which shadows this one inside that class.
   */
  private final static Logger log = LoggerFactory.getLogger(BaseSparkClientProxy.class);

  /**
   * Name of the system property given to the spawned driver JVM; its value is the filesystem path
   * of the archive that holds BouncyCastleProvider (see getBCJarPath).
   */
  public static String BC_SYSTEM_PROPERTY = "BC_JAR_PATH";

  protected final SparkClassPath sparkClassPath;

  protected final ObjectMapper mapper;

  protected final SparkConfiguration configurationComponent;

  /**
   * Stays null until the first JVMStateEvent reaches the listener registered in the constructor;
   * getState returns it as is.
   */
  protected JVMStateEvent.Type jvmState = null;

  /**
   * Static, so every instance in the JVM shares the system built by the first getClient call;
   * close does not terminate it, and a later getClient reuses it.
   */
  protected static ActorSystem actorSystem;

  /* This should really be initialized along with the ActorSystem */
  protected volatile ActorRef localActor;

  /**
   * Guards the double-checked creation of the client actor in getClient, so concurrent first
   * submissions build only one ClientActor per instance.
   */
  protected Lock lock = new ReentrantLock();

  protected CuratorComponent curatorComponent;

  /**
   * Carries StateEvent and JVMStateEvent posts from this class and from ClientActor, which
   * receives the same bus through its Props.
   */
  protected EventBus eventBus;

  /**
   * curatorComponent is not set here; init must run before the first submitJob, because getClient
   * hands it to ClientActor, whose constructor calls curatorComponent.get().
   */
  public BaseSparkClientProxy(ObjectMapper mapper,
                              SparkConfiguration configurationComponent,
                              SparkClassPath sparkClassPath,
                              EventBus eventBus) {
    this.sparkClassPath = sparkClassPath;
    this.configurationComponent = configurationComponent;
    this.mapper = mapper;
    this.eventBus = eventBus;
    eventBus.register(new JVMStateListener() {
      @Override
      @Subscribe
      public void onEvent(JVMStateEvent event) {
        log.info("Spark Driver JVM State change -- " + event);
        // there are cases where the ClientActor will be "tearing down" and notify STOPPING on death watch, 
        // but then the JVM listener (for the whole JVM stopping and notifying STOPPED) can fire first
        // then the issue is that we then receive a STOPPING notification which throws a (then) invalid STOPPING status
        // we filter this out here so that teh BaseSparkClientProxy won't deadlock waiting for a non-STOPPED event that
        // will never fire again ...
        if (jvmState == JVMStateEvent.Type.STOPPED && event.type == JVMStateEvent.Type.STOPPING) {
          log.warn("Got a STOPPING notification but am already STOPPED, ignoring ...");
        } else {
          // Every event other than the filtered STOPPING-after-STOPPED case overwrites the state,
          // so a later STARTING after STOPPED is recorded normally.
          jvmState = event.type;
        }
      }
    });
  }

  /**
   * Invoked through the WhenReady annotation once the Curator component is available; until then
   * any getClient call would pass a null curatorComponent to ClientActor.
   */
  @WhenReady
  public void init(CuratorComponent curatorComponent) {
    this.curatorComponent = curatorComponent;
  }

  @Override
  public JVMStateEvent.Type getState() {
    return jvmState;
  }

  /**
   * Sends the job to the client actor and returns at once; the returned future is completed later
   * by the job's JobStatusListenerActor, not by this method.
   */
  @Override
  public <T, SC extends SparkJobConfig> SparkResponse<T> submitJob(SparkJob<T, SC> job) {
    SparkUtil.fillMDCProperties(job, SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE);
    try {
      log.info("Executing job "+job.getName()+" ("+job.getJobId()+")");
      ActorRef localActor;
      try {
        localActor = getClient();
      } catch (Exception e) {
        // TODO: renew the session if we get an auth exception?
        log.error("Error while getting a connection to a Spark Driver: ",e);
        // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones in a
        // RuntimeException, so callers see only unchecked failures.
        throw Throwables.propagate(e);
      }
      log.debug("Got local actor");
      ProxySparkResponse<T> resp = new ProxySparkResponse<>(localActor, job.getJobId(), null);

      // create a listener actor, to which we will reply our status (akka doesn't provide easy sender filtering)
      ActorRef tempJobActor = actorSystem.actorOf(JobStatusListenerActor.props(resp));
      // The listener is given as sender, so ClientActor stores it in activeJobs under the job id,
      // and failures and driver replies for this job reach that listener.
      localActor.tell(job, tempJobActor);
      return resp;
    } finally {
      SparkUtil.removeMDCProperties();
    }
  }

  /** Returns the client to use to communicate with the local driver.
   *  If the local system doesn't have any currently active clients,
   *  this method looks in the cluster to see if the spark driver
   *  is already running. If it is, it will use that instead.
   *  If the driver is not running and the current host is configured
   *  to be able to start the driver, then it will start it and use it.
   */
  private ActorRef getClient () {
    // Reads the volatile field once without locking; only when it is null does the code take the
    // lock and check again, so an actor created by another thread meanwhile is reused.
    ActorRef current = localActor;
    if (current != null) {
      return current;
    } else {
      lock.lock();
      try {
        if (localActor != null) {
          return localActor;
        } else {
          log.info("Starting client actor to communicate with Spark driver");
          // The dead-letter subscriber is attached only when the system is created, so it exists
          // once per ActorSystem however many clients are built on it.
          if (actorSystem == null) {
            log.info("Creating actor system");
            actorSystem = SparkDriverService.createActorSystem(configurationComponent);
            ActorRef deadLetter = actorSystem.actorOf(DeadLetterActor.props());
            actorSystem.eventStream().subscribe(deadLetter, DeadLetter.class);
          }
          // The nanoTime suffix gives each client actor a distinct name, so a new client created
          // after close does not collide with the name of an actor that is still stopping.
          localActor = actorSystem.actorOf(ClientActor.props(curatorComponent,
                  configurationComponent, mapper, sparkClassPath, eventBus), "fusionDriverClient-" + System.nanoTime());
          // NEW_APP is posted every time a new client actor is created, including after a close.
          eventBus.post(new StateEvent(StateEvent.Type.NEW_APP));
          return localActor;
        }
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Shutdown is sent before the PoisonPill, both with no sender, so the actor handles Shutdown
   * (asking the driver to stop and failing jobs) before it stops; its postStop then runs
   * killDriverProcess.
   */
  @Override
  public void close() throws IOException {
    if (localActor != null) {
      localActor.tell(new Shutdown(), null);
    }
    if (actorSystem != null && localActor != null) {
      localActor.tell(PoisonPill.getInstance(), null);
    }
    localActor = null;
    // CLOSED and STOPPED are posted immediately, before the actor has processed its queued
    // messages, so listeners may see STOPPED before the actor's own STOPPING and STOPPED posts.
    eventBus.post(new StateEvent(StateEvent.Type.CLOSED));
    eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STOPPED));
  }

  /**
   * Marker message that makes ClientActor shut the driver down; it carries no data and is matched
   * only by type.
   */
  private class Shutdown {

  }

  /**
   * A Guava AbstractFuture that also exposes status; set and setException are overridden in this
   * package so JobStatusListenerActor and the optional Akka future callbacks can complete it.
   */
  private class ProxySparkResponse<T> extends AbstractFuture<T> implements SparkClient.SparkResponse<T> {
    final String id;
    final ActorRef driver;
    /**
     * Empty until the listener stores a StatusResponse or JobComplete; while empty, getStatus asks
     * the driver directly instead of using this cache.
     */
    List<SparkJobInfo> mostRecentStatus = new ArrayList<>();

    /**
     * driver is the ClientActor reference, not the remote driver actor; requests sent to it are
     * forwarded to the driver.
     */
    private ProxySparkResponse(ActorRef driver, String id, Future future) {
      this.id = id;
      this.driver = driver;
      if (future != null) {
        future.onSuccess(new OnSuccess<SparkDriverService.JobComplete>() {
          public void onSuccess(SparkDriverService.JobComplete result) throws Throwable {
            if (result.getException() != null) {
              setException(result.getException());
            } else if (result.getResponseObject() != null) {
              set((T) result.getResponseObject());
            }
          }
        }, actorSystem.dispatcher());
        // When a future is given, a JobComplete with neither an exception nor a response object
        // leaves the response incomplete; submitJob always passes null, so only the listener actor
        // completes it.
        future.onFailure(new OnFailure() {
          public void onFailure(Throwable failure) throws Throwable {
            setException(failure);
          }
        }, actorSystem.dispatcher());
      }
    }
    @Override
    public String getId() {
      return id;
    }

    /**
     * Returns the cached status when there is one; otherwise it sends a blocking ask through the
     * client actor, which forwards it so the driver's StatusResponse answers the ask directly.
     */
    @Override
    public List<SparkJobInfo> getStatus() {
      if (mostRecentStatus != null && !mostRecentStatus.isEmpty()) {
        return mostRecentStatus;
      } else {
        // ask for status
        Timeout timeout = new Timeout(Duration.create(10, TimeUnit.SECONDS));
        // Asks wait at most 10 seconds; a timeout or interrupt yields an empty list instead of an
        // exception.
        Future future = Patterns.ask(driver, new SparkDriverService.StatusRequest(id), timeout);
        try {
          final SparkDriverService.StatusResponse statusResponse = (SparkDriverService.StatusResponse) Await.result(future, timeout.duration());
          return statusResponse.getJobStatus();
        } catch (InterruptedException e) {
          log.error("Interrupted while waiting for a status response for job: " + id);
          return Collections.emptyList();
        } catch (TimeoutException e) {
          log.warn("Timed out while waiting for status of job: " + id);
          return Collections.emptyList();
        } catch (Exception e) {
          log.error("Error while waiting for status response:", e);
          // Any other failure, such as a reply of another type that fails the cast, is rethrown
          // through its root cause as an unchecked exception.
          throw Throwables.propagate(Throwables.getRootCause(e));
        }
      }
    }

    /** Cancels a job that's currently running: Akka won't let us just interrupt things. **/
    protected void interruptTask() {
      // Guava's AbstractFuture calls interruptTask when the future is cancelled with
      // mayInterruptIfRunning set to true; this sends a CancelRequest through the client actor and
      // blocks up to 10 seconds for a reply.
      Timeout timeout = new Timeout(Duration.create(10, TimeUnit.SECONDS));
      Future future = Patterns.ask(driver,
              new SparkDriverService.CancelRequest(id), timeout);
      try {
        Await.result(future, timeout.duration());
      } catch (InterruptedException e) {
        log.error("Interrupted while waiting for job cancellation");
      } catch (TimeoutException e) {
        log.error("Timed out while waiting for job cancellation");
      } catch (Exception e) {
        log.error("Error while waiting for status response:", e);
        throw Throwables.propagate(Throwables.getRootCause(e));
      }
    }

    /**
     * These overrides only call super; declaring them here makes them accessible to the other
     * nested classes of the enclosing class.
     */
    @Override
    protected boolean setException(Throwable throwable) {
      return super.setException(throwable);
    }

    @Override
    protected boolean set(T value) {
      return super.set(value);
    }

    /**
     * Called by the listener actor with each StatusResponse and with the status list carried by
     * JobComplete.
     */
    public void setMostRecentStatus(List<SparkJobInfo> jobStatus) {
      this.mostRecentStatus = jobStatus;
    }

    @Override
    public String toString() {
      return "ProxySparkResponse{" +
              "id='" + id + '\'' +
              ", mostRecentStatus=" + mostRecentStatus +
              '}';
    }
  }

  private class PendingStatusRequest {
    private Future<List<SparkJobInfo>> promise;

    public Future<List<SparkJobInfo>> getPromise() {
      return promise;
    }

    public void setPromise(Future<List<SparkJobInfo>> promise) {
      this.promise = promise;
    }
  }

  /**
   * Owns the link to a single Spark driver: it locates or spawns the driver, routes job, status
   * and cancel messages to it, and tracks each submitted job's listener so it can fail them when
   * the driver stops or this actor fails.
   */
  private static class ClientActor extends UntypedActor {

    /**
     * A ZooKeeper-backed mutex on a fixed path, shared by every client on every host, so that only
     * one of them spawns a driver at a time.
     */
    private final InterProcessMutex globalStartDriverLock;
    private final CuratorComponent curatorComponent;
    private final ObjectMapper mapper;
    private final SparkConfiguration configurationComponent;
    private final SparkClassPath sparkClassPath;

    /**
     * Checked before the LaunchResponse sender is watched and recorded as driverRef.
     */
    private boolean watching = false;

    private final EventBus eventBus;

    /**
     * Seconds that createClientWithRetry may keep retrying, measured from the start time it is
     * given.
     */
    private int akkaClientCreationTimeout = 30;

    /**
     * Maps job id to that job's listener actor; entries are added on SparkJob and removed on
     * JobComplete, while failAllJobs sends to every entry and leaves it in the map.
     */
    private ConcurrentMap<String, ActorRef> activeJobs = new ConcurrentHashMap<>();

    /**
     * Selection for the located driver; null means none is known, and killDriverProcess resets it
     * so the next job triggers a new lookup.
     */
    private volatile ActorSelection driver;

    /**
     * Concrete driver actor reference, learned from a LaunchResponse sender or an ActorIdentity;
     * it is watched, and Terminated messages are matched against it.
     */
    private ActorRef driverRef;

    /**
     * Set only when this actor spawned the driver JVM itself; it stays null when the client
     * attaches to a driver registered elsewhere.
     */
    private StartedProcess driverProcess;

    /**
     * Registration id of the current driver, kept so killDriverProcess can delete that driver's
     * znode.
     */
    private String currentDriverId;

    public ClientActor(CuratorComponent curatorComponent, SparkConfiguration configurationComponent,
                       ObjectMapper mapper, SparkClassPath sparkClassPath, EventBus eventBus) {
      // TODO: move this lock path to a common place so that it's not coupled to the client
      String mutexPath = "/locks/spark-driver";
      // curatorComponent.get() is called here, so the Curator component must be initialized before
      // the actor is created.
      this.globalStartDriverLock = new InterProcessMutex(curatorComponent.get(), mutexPath);
      this.curatorComponent = curatorComponent;
      this.configurationComponent = configurationComponent;
      this.mapper = mapper;
      this.sparkClassPath = sparkClassPath;
      this.eventBus = eventBus;
    }

    /**
     * Handles every message on the actor's single thread; job submissions may block here while a
     * driver is looked up or spawned, which holds all other messages until it finishes.
     */
    public void onReceive(Object message) throws Exception {
      log.debug("Got message: {}", message);

      /* Gigantic try/catch. If anything unhandled occurs in this actor's thread, then it will die
       * and mark all submitted jobs as "failed".
       */
      try {
        // The LaunchRequest carries the original sender (the job's listener) alongside the job, so
        // the driver knows where the job's replies belong.
        if (message instanceof SparkJob) {
          SparkDriverService.LaunchRequest launchRequest = new SparkDriverService.LaunchRequest(((SparkJob) message).getJobId(),
                  (SparkJob) message, getSender());

          if (getSender() == null) {
            log.error("Error! Received a job to execute, but a null sender. This shouldn't happen. " +
                    "We will not be able to report status!");
          } else {
            activeJobs.put(((SparkJob) message).getJobId(), getSender());
          }

          // If no driver is cached, this may wait for the cluster mutex, spawn a JVM and wait up
          // to two minutes for it to register.
          ActorSelection sel = getDriver();
          log.info("Sending launchRequest "+launchRequest.toString()+" to "+sel.toString());
          sel.tell(launchRequest, getSelf());
        } else if (message instanceof SparkDriverService.LaunchResponse) {
          log.info("Got a launch response");
          // Watching the sender means a Terminated message arrives if the driver actor dies.
          if (!watching) {
            getContext().watch(sender());
            driverRef = sender();
          }
        } else if (message instanceof SparkDriverService.JobComplete) {
          // remove it from the list
          activeJobs.remove(((SparkDriverService.JobComplete) message).getJobId());
        } else if (message instanceof SparkDriverService.StatusRequest) {
          // forward to the driver
          if (driver == null) {
            log.error("Could not locate an active Spark driver to send the StatusRequest");
          } else {
            // forward keeps the original sender, so the driver's reply goes straight to whoever
            // asked (a Patterns.ask temporary actor or a job listener) and not to this actor.
            driver.forward(message, context());
          }
        } else if (message instanceof SparkDriverService.CancelRequest) {
          if (driver == null) {
            log.error("Could not locate an active Spark driver to send the CancelRequest");
          } else {
            driver.forward(message, context());
          }
        } else if (message instanceof SparkDriverService.StatusResponse) {
          // Status replies are expected to reach the requester directly because requests are
          // forwarded, so one arriving here is only logged.
          log.error("We didn't expect to get a StatusResponse, did we?");
        } else if (message instanceof SparkDriverService.DriverExited) {
          log.info("Sending STOPPED event.");
          // Sent by the process listener in spawnJVM when the driver JVM exits; STOPPED is posted
          // before jobs are failed and the process state is cleared.
          eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STOPPED));
          int exitCode = ((SparkDriverService.DriverExited) message).getExitCode();
          // Exit codes IDLE_SHUTDOWN and SHUTDOWN count as an orderly stop; both paths fail all
          // remaining jobs, and only the failure message differs.
          if (exitCode != SparkDriverService.EXIT_CODE.IDLE_SHUTDOWN.getValue() &&
                  exitCode != SparkDriverService.EXIT_CODE.SHUTDOWN.getValue()) {
            log.error("Our driver process died. Marking all active jobs as failed");
            failAllJobs("Spark driver process exited unexpectedly");
          } else {
            failAllJobs("Spark driver process was shut down.");
          }
          killDriverProcess();
        } else if (message instanceof ActorIdentity) {
          // Matches the Identify sent by createClient with correlation id "driver"; other
          // identities are ignored.
          if (((ActorIdentity) message).correlationId().equals("driver")) {
            log.debug("### " + message);
            if (((ActorIdentity) message).getRef() != null) {
              this.driverRef = ((ActorIdentity) message).getRef();
              getContext().watch(driverRef);
            } else {
              log.info("Got an ActorIdentity with no Ref, which means the driver wasn't ready. Resetting client.");
              driverRef = null;
              // A null ref means the selection resolved no actor, so the lookup runs again and may
              // spawn a new driver.
              lookupOrStartDriver();
            }
          }
        } else if (message instanceof SparkDriverService.DriverShutdown) {
          // The driver announced its own shutdown: STOPPING is posted, jobs are failed with the
          // driver's message, the local process and znode are cleaned up, then STOPPED is posted.
          eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STOPPING));
          /* We received a notification from the driver itself that it is shutting down.
           * It probably went down because we asked it to, but if something else happened we'd like to know */
          String msg = "Driver process shutting down: " + ((SparkDriverService.DriverShutdown) message).getMessage();
          log.info(msg);
          failAllJobs(msg);
          killDriverProcess();
          log.info("Sending STOPPED event.");
          eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STOPPED));
        } else if (message instanceof Terminated) {
          Terminated t = (Terminated) message;
          // Only the termination of the current driverRef triggers job failure and cleanup;
          // STOPPED below is posted for every Terminated message that reaches this actor.
          if (driverRef != null && t.actor().equals(driverRef)) {
            eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STOPPING));
            /** The driver has died. Fail all pending tasks and close the driver process. */
            boolean orderlyShutdown = false;
            String shutdownCause = "";
            if (driverProcess != null) {
              // Give the driver a few seconds to finish a graceful shutdown
              try {
                // Waits up to 20 seconds for a locally spawned driver to exit; on timeout,
                // exitValue is never read and the cause text stays empty.
                ProcessUtil.waitFor(Processes.newStandardProcess(driverProcess.getProcess()), 20, TimeUnit.SECONDS);
                final int exitCode = driverProcess.getProcess().exitValue();
                if (exitCode == SparkDriverService.EXIT_CODE.IDLE_SHUTDOWN.getValue() ||
                        exitCode == SparkDriverService.EXIT_CODE.SHUTDOWN.getValue()) {
                  // Clearing driverProcess on an orderly exit means killDriverProcess below skips
                  // destroying it but still clears driver state and deletes the znode.
                  driverProcess = null;
                  orderlyShutdown = true;
                }
                shutdownCause = "Exit code: " + exitCode + " (" + SparkDriverService.EXIT_CODE.get(exitCode) + ")";
              } catch (TimeoutException e) {
                log.warn("Timeout waiting for driver orderly shutdown...");
              }
            }
            if (!orderlyShutdown) {
              log.error("Driver actor terminated. Marking all active jobs as failed");
              failAllJobs("Spark driver process exited unexpectedly. " + shutdownCause);
            } else {
              failAllJobs("Spark driver process was shut down. " + shutdownCause);
            }
            killDriverProcess();
          }
          log.info("Sending STOPPED event.");
          eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STOPPED));
        } else if (message instanceof Shutdown) {
          eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STOPPING));
          /* Shutdown */
          log.info("Received a shutdown message.");
          if (driverRef != null) {
            // With a known driverRef the driver is asked to shut down through the selection, and
            // the local process is left to exit on its own, which later arrives as DriverExited or
            // Terminated; otherwise the process is killed directly.
            driver.tell(new SparkDriverService.ShutdownRequest(), self());
          } else {
            killDriverProcess();
          }
          failAllJobs("Shutdown requested");
          eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STOPPED));
        } else {
          log.info("Received an unknown message: " + message.getClass() + " from " + getSender());
          unhandled(message);
        }
      } catch (Throwable e) {
        // Every listener is told its job failed before the throwable is rethrown to the parent's
        // supervisor strategy.
        log.error("Caught fatal error in spark driver client actor: " +
                "marking all known jobs as 'failed' and exiting:", e);
        failAllJobs("Fatal error in Spark driver client actor: " + e.toString());
        throw e;
      }
    }

    /**
     * Destroys a locally spawned driver if there is one, clears the driver selection and ref, and
     * deletes the current driver's znode; it can be called repeatedly, and later calls only clear
     * already-null fields.
     */
    public void killDriverProcess() {
      if (driverProcess != null) {
        log.info("Killing local driver process: " + driverProcess.getProcess());
        try {
          // Tries a graceful stop first and then a forced one, waiting at most 10 seconds overall;
          // failures are logged and cleanup goes on.
          ProcessUtil.destroyGracefullyOrForcefullyAndWait(Processes.newStandardProcess(driverProcess.getProcess()), 10, TimeUnit.SECONDS);
        } catch (IOException e) {
          log.error("Error while terminating Spark Driver process. Attempting to continue, " +
                  "but there may be a zombie process lingering. Error was: " + e.getMessage());
        } catch (InterruptedException e) {
          log.error("Interrupted while terminating Spark Driver process. This likely means that the system is shutting down, " +
                  "but there may be a zombie process lingering after we exit.");
        }
        driverProcess = null;
      }
      driver = null;
      this.driverRef = null;
      // The znode is deleted whether or not this client spawned the driver, as long as a
      // registration id was recorded.
      if (currentDriverId != null) {
        String driverZnodePath = SparkDriverService.driverZnodePath(currentDriverId, false);
        try {
          if (curatorComponent.get().checkExists().forPath(driverZnodePath) != null) {
            curatorComponent.get().delete().forPath(driverZnodePath);
          }
          log.info("Deleted the previous SparkDriver znode " + driverZnodePath);
        } catch (Exception e) {
          log.error("Failed to delete SparkDriver znode "+driverZnodePath+" due to: "+e, e);
        }
        currentDriverId = null; // reset ...
      }
    }

    /**
     * Runs when the actor stops, for example after the PoisonPill from close, so a spawned driver
     * JVM is destroyed along with the client.
     */
    public void postStop() throws Exception {
      killDriverProcess();
    }

    /**
     * Each listener gets a JobComplete with an empty status list and a RuntimeException carrying
     * the cause; a listener already stopped by an earlier JobComplete does not receive it, and the
     * message goes to dead letters.
     */
    public void failAllJobs(String cause) {
      for (Map.Entry<String, ActorRef> entry : activeJobs.entrySet()) {
        log.warn("Failing active/queued job "+entry.getKey()+" due to: "+cause);
        entry.getValue().tell(
                new SparkDriverService.JobComplete(entry.getKey(), Collections.<SparkJobInfo>emptyList(), false, null,
                        new RuntimeException(cause)), self());
      }
    }

    /**
     * Reuses the cached selection; only when it is null is the registration looked up or a driver
     * started.
     */
    private ActorSelection getDriver() throws Exception {
      if (driver != null) {
        return driver;
      } else {
        return lookupOrStartDriver();
      }
    }

    /**
     * Checks ZooKeeper first; if no driver is registered it takes the cluster mutex, checks again,
     * and only then spawns a JVM and waits for that driver to register.
     */
    private ActorSelection lookupOrStartDriver() throws Exception {
      log.debug("Looking for an existing Spark Driver service somewhere in the cluster");
      Optional<SparkDriverRegistration> maybeRegistration = getDriverRegistration();
      // A registration found here is trusted without the lock; createClientWithRetry fails if its
      // actor cannot be resolved within the retry window.
      if (maybeRegistration.isPresent()) {
        // a registration is present in Zookeeper. Use it.
        log.debug("Found driver registration in Zookeeper: {}. Associating with it.", maybeRegistration.get());
        driver = createClientWithRetry(maybeRegistration.get(), Instant.now());
        currentDriverId = maybeRegistration.get().getId();
        return driver;
      } else {
        log.debug("No driver registration in Zookeeper. Seeing if we should start one.");
        // There's no driver running.
        // There's a danger that we have multiple hosts that would attempt to start drivers at this point.
        // Use a distributed mutex lock to ensure that we do this once and only once.
        while (!globalStartDriverLock.acquire(5, TimeUnit.SECONDS)) {
          /* just ignore and try again. Why not check for a registration ?  */
          log.info("Waiting for Spark Driver to become available, or to acquire the lock to start one");
        }
        // Acquisition is retried every 5 seconds with no limit, so this call blocks until the lock
        // is held.
        try {
          // check the cluster to make sure a driver wasn't started while we were waiting for the lock.
          maybeRegistration = getDriverRegistration();
          // Another host may have started a driver while this one waited for the lock; reusing its
          // registration prevents a second driver.
          if (maybeRegistration.isPresent()) {
            driver = createClientWithRetry(maybeRegistration.get(), Instant.now());
            currentDriverId = maybeRegistration.get().getId();
            return driver;
          }

          eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STARTING));
          log.info("Spawning Spark Driver JVM");
          // driverProcess is assigned before waiting, so if startup fails the process can still be
          // destroyed by killDriverProcess when the actor stops.
          driverProcess = spawnJVM();
          driver = waitForDriverToStart();
          log.info("Connected to driver at " + driver.toString());
          eventBus.post(new JVMStateEvent(JVMStateEvent.Type.STARTED));
          // The id is read after the driver has registered; if the registration disappears in
          // between, currentDriverId stays null and no znode is deleted later.
          maybeRegistration = getDriverRegistration();
          if (maybeRegistration.isPresent()) {
            currentDriverId = maybeRegistration.get().getId();
          }
          return driver;
        } finally {
          // Released in finally, so a failed spawn or wait does not keep other hosts out of the
          // lock.
          globalStartDriverLock.release();
        }
      }
    }

    /**
     * Retries createClient recursively until it succeeds or akkaClientCreationTimeout seconds have
     * passed since startTime; when the limit is reached, all active jobs are failed and an
     * exception is thrown.
     */
    protected ActorSelection createClientWithRetry(SparkDriverRegistration registration, Instant startTime) throws Exception {
      // Elapsed time is measured in whole seconds: for example, failures after 10 s and 20 s leave
      // 20 s elapsed, so a third attempt runs, and a check at 30 s throws.
      if (startTime.until(Instant.now(), ChronoUnit.SECONDS) >= akkaClientCreationTimeout) {
        String cause = "Failed to create Akka client in '" + akkaClientCreationTimeout + "' seconds. " + "Failing all existing jobs";
        failAllJobs(cause);
        throw new Exception(cause);
      }
      try {
        ActorSelection actor = createClient(registration);
        log.info("Actor client created in '{}' milliseconds", startTime.until(Instant.now(), ChronoUnit.MILLIS));
        return actor;
      } catch (Exception e) {
        log.warn("Akka client creation failed with exception '{}'. Retrying", e.getMessage());
        e.printStackTrace();
        // There is no pause between attempts apart from the time createClient itself spends
        // waiting on resolution.
        return createClientWithRetry(registration, startTime);
      }
    }

    /**
     * Resolves the driver's Akka URL to a selection, waits for the resolution to finish, and then
     * sends Identify so the concrete ref arrives later as an ActorIdentity message.
     */
    protected ActorSelection createClient(SparkDriverRegistration registration) throws Exception {
      String akkaURL = SparkDriverService.getAkkaUrl(registration);
      ActorSelection actor = getContext().actorSelection(akkaURL);
      // resolveOne fails with its own error if no actor answers within 10 seconds.
      Future<ActorRef> future = actor.resolveOne(new FiniteDuration(10, TimeUnit.SECONDS));

      // Awaitility polls once per second for up to 10 seconds; if the future is still not done, it
      // throws and createClientWithRetry treats that as a failed attempt.
      Awaitility.await().atMost(10, TimeUnit.SECONDS).pollInterval(1, TimeUnit.SECONDS).until(future::isCompleted);

      if (future.value().get().isSuccess()) {
        log.info("Sending 'Identify' to " + actor.toString() + " (looked up from '" + akkaURL + "')");
        // The selection is returned at once, before the identity reply, so driverRef is still
        // unset when the first LaunchRequest is sent.
        actor.tell(new Identify("driver"), getSelf());
        return actor;
      } else {
        // A failed resolution is rethrown as ActorNotFound, and createClientWithRetry catches it
        // to try again.
        Throwable t = future.value().get().failed().get();
        throw (ActorNotFound) t;
      }
    }

    /**
     * Polls for a registration once per second for up to 120000 ms: the counter grows by 1000 per
     * sleep, so at most 120 sleeps happen, with a progress log every fifth.
     */
    private ActorSelection waitForDriverToStart() throws Exception {
      long wait = 0L;
      long totalAllowedWait = TimeUnit.MINUTES.toMillis(2); // 2 minutes
      long perAttemptWait = 1000L;
      Optional<SparkDriverRegistration> maybeRegistration = getDriverRegistration();
      int attempts = 0;
      while (!maybeRegistration.isPresent() && wait < totalAllowedWait) {
        wait += perAttemptWait;
        Thread.sleep(1000L);
        maybeRegistration = getDriverRegistration();
        attempts++;
        if (attempts % 5 == 0) {
          log.info("Waiting for driver JVM to start");
        }
      }
      // Once registered, the driver is connected through createClientWithRetry with a fresh
      // 30-second window; otherwise an IllegalStateException reports the time limit.
      if (maybeRegistration.isPresent()) {
        watchRegistrationNode(maybeRegistration);
        return createClientWithRetry(maybeRegistration.get(), Instant.now());
      } else {
        throw new IllegalStateException("driver JVM failed to start up within " +
                totalAllowedWait + " milliseconds; check the logs for error details.");
      }
    }

    private void watchRegistrationNode(Optional<SparkDriverRegistration> maybeRegistration) {
      //TODO watch node
    }

    /**
     * Builds and starts the driver JVM: it passes ZooKeeper, Hadoop, Hive, temp-directory, Spark
     * and logging settings as system properties, adds heap, debug and extra JVM arguments, puts
     * the client classpath plus the jars under the Spark home on the classpath, and registers an
     * exit listener.
     */
    protected StartedProcess spawnJVM() throws Exception {

      JVMExecutor jvmBuilder = new JVMExecutor(SparkDriver.class);
      jvmBuilder.environment("SPARK_SCALA_VERSION", "2.11");

      jvmBuilder.addSystemProperty("SPARK_DRIVER", "spawned");
      // TODO: more curator information!
      jvmBuilder.addSystemProperty("curator.zk.connect",
              configurationComponent.getString("curator.zk.connect", curatorComponent.getZkConnect()));
      // Configured values take precedence; otherwise the spawned JVM uses the Curator component's
      // own connect string and namespace.
      jvmBuilder.addSystemProperty("curator.namespace",
              configurationComponent.getString("curator.namespace", curatorComponent.get().getNamespace()));

      String fusionHome = configurationComponent.getString("apollo.home", "");
      // look for hadoop home in the env vars
      String hadoopHome = System.getProperty("hadoop.home.dir", System.getenv("HADOOP_HOME"));
      // The value comes from the hadoop.home.dir system property, falling back to the HADOOP_HOME
      // environment variable; only when both are blank or missing is the bundled directory under
      // the home path tried.
      if (hadoopHome != null && !hadoopHome.trim().isEmpty()) {
        log.info("HADOOP_HOME environment variable set to: "+hadoopHome);
        jvmBuilder.addSystemProperty("hadoop.home.dir", hadoopHome);
      } else {
        // not set via env var, so look in $fusion_home/apps/spark/hadoop ...
        File hadoopHomeDir = Paths.get(fusionHome, "apps/spark/hadoop").toFile();
        // If the bundled directory is missing too, the property is not set at all, and only a
        // warning is logged.
        if (hadoopHomeDir.isDirectory()) {
          hadoopHome = hadoopHomeDir.getAbsolutePath();
          log.info("HADOOP_HOME environment variable not set! Setting 'hadoop.home.dir' system property to: "+hadoopHome);
          jvmBuilder.addSystemProperty("hadoop.home.dir", hadoopHome);
        } else {
          log.warn("HADOOP_HOME environment variable not set! Cannot set 'hadoop.home.dir' system property because expected directory '"+
                  hadoopHomeDir.getAbsolutePath()+"' not found either!");
        }
      }

      // Uses spark.io.tmpdir, then the configured java.io.tmpdir; if neither is set, File treats a
      // null parent as absent, so the hive and derby paths become relative to the working
      // directory.
      String tmpdir = configurationComponent.getString("spark.io.tmpdir",
              configurationComponent.getString("java.io.tmpdir",null));
      // Optimistically cleanup the Hive temp dir under the system temp dir
      // need to delete the default in order for the hive DB creation's scratch file operation to succeed
      File hiveDir = new File(tmpdir, "hive");
      // The path is taken before the delete, so the scratch dir property below names the same
      // location even after the directory is removed.
      String hiveDirPath = hiveDir.getAbsolutePath();
      if (hiveDir.isDirectory()) {
        try {
          FileUtils.deleteDirectory(hiveDir);
        } catch (IOException ioExc) {
          log.warn("Failed to delete "+hiveDir.getAbsolutePath());
        }
      }

      // for Hive support
      jvmBuilder.addSystemProperty("hive.exec.scratchdir", hiveDirPath.toString());
      // The Derby error log is placed in the same temp directory as the Hive scratch dir.
      jvmBuilder.addSystemProperty("derby.stream.error.file", new File(tmpdir, "derby.log").getAbsolutePath());

      // in case we're running in a dev environment where solr is multi-node but our zkHost=localhost
      jvmBuilder.addSystemProperty("com.ixsadex.apollo.solr.zk.connect",
              configurationComponent.getString("com.ixsadex.apollo.solr.zk.connect", curatorComponent.getZkConnect()));

      // Passes the application hostname from the configuration so the spawned driver uses the same
      // host identity.
      jvmBuilder.addSystemProperty("com.ixsadex.apollo.app.hostname", configurationComponent.getAppHostname());

      // pass fusion home
      jvmBuilder.addSystemProperty("apollo.home", fusionHome);

      // Every spawned driver gets the fixed suffix "default".
      jvmBuilder.addSystemProperty("suffix", "default");

      // Make sure we pass the fusion.spark.mode if set
      setIfDefined(jvmBuilder, "fusion.spark.mode");

      // load settings related to this specific JVM
      String sparkHome = findSparkHome(configurationComponent);
      // The resolved Spark home is also the source of the extra jars added to the classpath below.
      jvmBuilder.addSystemProperty("spark.home", sparkHome);
      // These properties are copied only when configured; the second call passes the value under a
      // different property name.
      setIfDefined(jvmBuilder, "FUSION_LOG");
      setIfDefined(jvmBuilder, "log4j.sparkDriver.configurationFile", "log4j.configurationFile");

      // pass our temp dir to keep from Spark writing it's garbage into /tmp
      jvmBuilder.addSystemProperty("java.io.tmpdir", tmpdir);

      jvmBuilder.addSystemProperty("fusion.spark.client.scripted", "false");

      // Resolving this path can throw URISyntaxException, which stops spawnJVM before the JVM is
      // started.
      jvmBuilder.addSystemProperty(BC_SYSTEM_PROPERTY, getBCJarPath());

      // make sure verification is disabled which speeds up JVM boot time a bit
      jvmBuilder.addJvmArg("-noverify");

      // Spark settings
      jvmBuilder.addJvmArg("-Xmx"+configurationComponent.sparkDriverMemory.get());
      // JDWP listens on the configured port (default 5005); suspend=n lets the driver start
      // without waiting for a debugger.
      if (configurationComponent.getBoolean("fusion.spark.debug", false)) {
        int port = configurationComponent.getInt("fusion.spark.debug.port", 5005);
        jvmBuilder.addJvmArg("-Xdebug");
        jvmBuilder.addJvmArg("-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address="+port);
      }

      // Extra arguments are split on spaces with empty pieces dropped, so "-Xss4m  -Dx=y" becomes
      // two arguments and no single argument can contain a space.
      String driverArgs = configurationComponent.getString("fusion.spark.driver.jvmArgs",null);
      if (driverArgs != null) {
        // These arguments are added after the heap setting, so a heap flag given here also reaches
        // the spawned JVM.
        jvmBuilder.addJvmArgs(Splitter.on(" ").omitEmptyStrings().trimResults().splitToList(driverArgs));
      }

      // configure Solr
      String solrZkHost = configurationComponent.getString("com.ixsadex.apollo.solr.zk.connect", null);
      if (solrZkHost != null) {
        jvmBuilder.addSystemProperty("solr.zkhost", solrZkHost);
      } else {
        log.warn("com.ixsadex.apollo.solr.zk.connect not found in the configuration!");
      }

      // Throws NotFoundException when the Spark home has no jars directory, which fails the launch
      // before any JVM is started.
      List<String> extraJars = getSparkLibs(sparkHome);

      // Fire up a new JVM to run the SparkDriver in
      jvmBuilder.setMainClass(SparkDriver.class);
      jvmBuilder.destroyOnExit();
      // self() is captured while still inside the actor, because afterStop runs outside the
      // actor's message handling; the exit is then reported as a DriverExited message and handled
      // in onReceive.
      final ActorRef actorRef = self();
      jvmBuilder.addListener(new ProcessListener() {
        @Override
        public void afterStop(Process process) {
          final int exitCode = process.exitValue();
          log.info("Spark Driver process exited with exit code: "+exitCode+
                  " ("+SparkDriverService.EXIT_CODE.get(exitCode)+")");
          actorRef.tell(new SparkDriverService.DriverExited(exitCode), ActorRef.noSender());
        }
      });

      // default class-path
      jvmBuilder.setClassPath(new ExplicitClassPath(Iterators.concat(sparkClassPath.createClassPath().create(), extraJars.iterator())));
      log.debug("JVM classpath: " + jvmBuilder.getClassPath());
      // Starting does not wait for the driver; readiness is detected later by polling for its
      // ZooKeeper registration.
      StartedProcess jvm = jvmBuilder.start();

      return jvm;
    }

    /**
     * Returns the path of the location BouncyCastleProvider was loaded from, converted from a URL
     * to a URI path.
     */
    private String getBCJarPath() throws URISyntaxException {
      return BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
    }

    /**
     * Both overloads copy a configuration value only when it is non-null, so an empty string is
     * still passed; this one stores it under a different property name.
     */
    private void setIfDefined(JVMExecutor jvmBuilder, String key, String name) {
      if (configurationComponent.getString(key, null) != null) {
        jvmBuilder.addSystemProperty(name, configurationComponent.getString(key, null));
      }
    }
    private void setIfDefined(JVMExecutor jvmBuilder, String key) {
      if (configurationComponent.getString(key, null) != null) {
        jvmBuilder.addSystemProperty(key, configurationComponent.getString(key, null));
      }
    }

    /**
     * Uses spark.home when it is set and non-empty; otherwise it appends /apps/spark-dist to the
     * home setting, so with no home configured the result is "/apps/spark-dist".
     */
    private String findSparkHome(ConfigurationComponent configurationComponent) {
      String sparkHome;
      if (configurationComponent.getString("spark.home", null) != null &&
              !configurationComponent.getString("spark.home", null).isEmpty()) {
        sparkHome = configurationComponent.getString("spark.home", null);
        log.info("Resolved spark home to '"+sparkHome+"' using spark.home property");
      } else {
        // default to Fusion's dir
        sparkHome = configurationComponent.getString("apollo.home", "") + "/apps/spark-dist";
        log.info("Resolved spark home to '"+sparkHome+"' based off of the apollo.home property");
      }
      return sparkHome;
    }

    /**
     * Collects absolute paths of .jar and .zip files (case-insensitive) directly under
     * sparkHome/jars, in the order listFiles returns them.
     */
    private List<String> getSparkLibs(String sparkHome) {
      File file = new File(sparkHome, "jars");
      if (file.exists() && file.isDirectory()) {
        FilenameFilter fileFilter = new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            String lcname = name.toLowerCase();
            return lcname.endsWith(".jar") || lcname.endsWith(".zip");
          }
        };
        File[] files = file.listFiles(fileFilter);
        List<String> paths = new ArrayList<>(files.length);
        for (File f : files)
          paths.add(f.getAbsolutePath());
        return paths;
      } else {
        throw new NotFoundException("Could not find Spark lib directory. Please point to a valid Spark directory using the spark.home system property");
      }
    }

    /**
     * Reads spark.driver.memory with a 2048m default.
     */
    private String getDriverMemory() {
      return configurationComponent.getString("spark.driver.memory", "2048m");
    }

    /**
     * Returns the registration stored in the first child of /spark-drivers that the listing
     * yields, or absent when the parent node or any child is missing; with several children, which
     * one is used depends on that listing order.
     */
    protected Optional<SparkDriverRegistration> getDriverRegistration() throws Exception {
      //TODO: move this path into common place
      String registrationPath = "/spark-drivers";
      if (curatorComponent.get().checkExists().forPath(registrationPath) != null) {
        Iterator<String> iterator = curatorComponent.get().getChildren().forPath(registrationPath).iterator();
        if (iterator.hasNext()) {
          String path = iterator.next();
          //TODO: catch KeeperException.NoNodeException when there is no driver
          byte[] data = curatorComponent.get().getData().usingWatcher(new CuratorWatcher() {
            @Override
            public void process(WatchedEvent event) throws Exception {
              if (event.getType() == Watcher.Event.EventType.NodeDeleted) {
              }
            }
          }).forPath(registrationPath + "/" + path);
          // The node's bytes are read as JSON into SparkDriverRegistration by the shared Jackson
          // mapper; a parse failure propagates to the caller.
          SparkDriverRegistration registration = mapper.readValue(data, SparkDriverRegistration.class);
          return Optional.fromNullable(registration);
        }
      }

      // a registration is not present, so return absent
      return Optional.absent();
    }

    /**
     * Built in a static method so the anonymous Creator captures only these arguments and no
     * enclosing instance.
     */
    public static Props props(final CuratorComponent curatorComponent, final SparkConfiguration configurationComponent,
                              final ObjectMapper mapper, final SparkClassPath sparkClassPath, final EventBus eventBus) {
      return Props.create(new Creator<ClientActor>() {
        @Override
        public ClientActor create() throws Exception {
          return new ClientActor(curatorComponent, configurationComponent, mapper, sparkClassPath, eventBus);
        }
      });
    }
  }

  /**
   * Logs each DeadLetter at debug level; getClient subscribes it to the system event stream when
   * the ActorSystem is created.
   */
  public static class DeadLetterActor extends UntypedActor {

    public void onReceive(Object message) {
      if (message instanceof DeadLetter) {
        log.debug("Dead letter! {}", message);
      }
    }

    /**
     * Builds Props through a static method, like ClientActor.props, so no enclosing instance is
     * captured.
     */
    public static Props props() {
      return Props.create(new Creator<DeadLetterActor>() {
        @Override
        public DeadLetterActor create() throws Exception {
          return new DeadLetterActor();
        }
      });
    }
  }

  /**
   * One listener per submitted job: it receives the driver's replies for that job, polls status
   * with a growing delay, completes the ProxySparkResponse, and stops itself once the job
   * completes or the client actor dies.
   */
  private static class JobStatusListenerActor extends UntypedActor {
    private static final Logger log = LoggerFactory.getLogger(JobStatusListenerActor.class);

    /**
     * Shared with the submitting caller; this actor writes status and the result into it from its
     * own thread.
     */
    final ProxySparkResponse response;
    /**
     * Upper bound in milliseconds on the delay between status polls.
     */
    static final int MAX_SLEEP_MILLIS = 30000;

    private final ActorRef driver;

    /**
     * Starting value for the backoff; it is doubled before first use, so the first poll after a
     * status reply waits 1000 ms.
     */
    int statusCheckIntervalMillis = 500;

    public JobStatusListenerActor(ProxySparkResponse response) {
      this.response = response;
      this.driver = response.driver;
    }

    /**
     * driver is the ClientActor, so watching it means the job fails if the client actor stops, for
     * example after close.
     */
    public void preStart() throws Exception {
      // make sure we know if our proxy ends up dying while executing our job
      context().watch(driver);
    }

    @Override
    public void onReceive(Object message) {
      log.debug("Received a message: " + message);

      // all errors from this actor propagate directly to the future
      try {
        if (message instanceof SparkDriverService.StatusResponse) {
          // The next StatusRequest goes back to the actor that sent this reply, with this listener
          // as sender, so the polling loop continues until JobComplete stops it.
          response.setMostRecentStatus(((SparkDriverService.StatusResponse) message).getJobStatus());

          // exponentially increasing the amount of time we wait before asking again ...
          getContext().system().scheduler().scheduleOnce(Duration.apply(getAndIncrementSleep(), TimeUnit.MILLISECONDS),
                  sender(), new SparkDriverService.StatusRequest(((SparkDriverService.StatusResponse) message).getJobId()),
                  getContext().dispatcher(), self());
        } else if (message instanceof SparkDriverService.JobComplete) {
          // A result is not written when the future is already done and a status has been stored;
          // otherwise the final status is stored and the future completed with the exception or
          // the response object.
          SparkDriverService.JobComplete jobComplete = (SparkDriverService.JobComplete) message;

          if (response.isDone() && !response.mostRecentStatus.isEmpty()) {
            log.error("Not setting status in response " + response.toString() + ": it is already done and reported");
          } else {
            response.setMostRecentStatus(jobComplete.getJobStatus());
            if (jobComplete.getException() != null) {
              response.setException(jobComplete.getException());
            } else {
              response.set(jobComplete.getResponseObject());
            }
          }
          // The listener stops after any JobComplete, so later messages for this job go to dead
          // letters.
          context().stop(self());
        } else if (message instanceof SparkDriverService.LaunchResponse) {
          // start the status request process
          getContext().system().scheduler().scheduleOnce(Duration.apply(10, TimeUnit.SECONDS),
                  sender(), new SparkDriverService.StatusRequest(((SparkDriverService.LaunchResponse) message).getJobId()),
                  getContext().dispatcher(), self());
        } else if (message instanceof Terminated) {
          // The watched client actor has terminated; the future is failed only if no result was
          // set first.
          log.error("Received notice that our driver is dead. Marking as failed");
          if (!response.isDone()) {
            response.setException(new RuntimeException("Spark driver process exited unexpectedly"));
          }
          context().stop(self());
        } else {
          unhandled(message);
        }
      } catch (Throwable t) {
        // log the error, mark the response as failed and propagate
        log.error("Unhandled error in listener actor. Failing job! ", t);
        // The future is failed before the throwable is rethrown, so the caller does not wait on a
        // listener that crashed.
        if (!response.isDone()) {
          response.setException(t);
        }
        // Rethrown unchecked, handing the failure to Akka supervision after the response has been
        // marked.
        throw Throwables.propagate(t);
      }
    }

    /**
     * Doubles the interval and caps it at MAX_SLEEP_MILLIS, returning the new value: 1000, 2000,
     * 4000, 8000, 16000, then 30000 for every later poll.
     */
    private long getAndIncrementSleep() {
      statusCheckIntervalMillis = Math.min(MAX_SLEEP_MILLIS, statusCheckIntervalMillis * 2);
      return statusCheckIntervalMillis;
    }

    /**
     * Creates Props whose Creator builds a listener bound to the given response.
     */
    public static <T> Props props(final ProxySparkResponse<T> resp) {
      return Props.create(new Creator<JobStatusListenerActor>() {
        @Override
        public JobStatusListenerActor create() throws Exception {
          return new JobStatusListenerActor(resp);
        }
      });
    }
  }
}
