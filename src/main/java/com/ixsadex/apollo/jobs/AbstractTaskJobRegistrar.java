/*
 * Registers one task and its time-based job schedule with the server, guarded by a ZooKeeper mutex
 * so that registrars of the same class on different processes do not race. A subclass calls
 * register, which stores the collaborators and then runs registerJob while holding the lock.
 * registerJob takes the subclass's configuration from getConf and queries the task list for that
 * id. It creates anything only when no such task exists and the configuration's condition returns
 * true. The stored fields are read only inside registerJob, so register has to be the entry point.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.models.jobs.config.TimeBasedTrigger;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for registering Tasks and their Scheduling with Fusion
 */
public abstract class AbstractTaskJobRegistrar {
  private final Logger LOG = LoggerFactory.getLogger(getClass());
  /**
   * Concatenating a Class uses its toString ("class " plus the fully qualified name), so each
   * concrete registrar class gets its own lock path, shared by every instance of that class.
   */
  private final String lockZnode = "/locks/" + getClass();
  private final FusionClient fusionClient;

  private TaskClientResource taskClientResource;
  private JobClientResource jobClientResource;
  private CuratorComponent curatorComponent;
  private LinkManager linkManager;

  public static class TaskAndTrigger {

    public final Task task;
    public final TimeBasedTrigger trigger;
    /**
     * Evaluated only when the task is not found, so it can skip creation without affecting
     * existing tasks.
     */
    public final Supplier<Boolean> shouldCreate;

    public TaskAndTrigger(Task task, TimeBasedTrigger trigger, Supplier<Boolean> shouldCreate) {
      this.task = task;
      this.trigger = trigger;
      this.shouldCreate = shouldCreate;
    }
  }

  /**
   * @return - Configuration for task(+ trigger) to create
   */
  protected abstract TaskAndTrigger getConf();

  public AbstractTaskJobRegistrar(FusionClient fusionClient) {
    this.fusionClient = fusionClient;
  }

  /**
   * The four collaborators are kept in fields rather than passed along because registerJob runs as
   * a no-argument Callable.
   */
  protected void register(CuratorComponent curatorComponent, TaskClientResource taskClientResource, JobClientResource jobClientResource, LinkManager linkManager) throws Exception {
    this.curatorComponent = curatorComponent;
    this.taskClientResource = taskClientResource;
    this.jobClientResource = jobClientResource;
    this.linkManager = linkManager;

    inLock(this::registerJob);
  }

  private void inLock(Callable<Void> fn) throws Exception {
    // A new mutex object is built on each call, but it locks the shared znode, so exclusion holds
    // across processes.
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), lockZnode);
    // get lock
    try {
      lock.acquire();
    } catch (Exception e) {
      LOG.warn("Could not acquire Zk lock", e);
      // Rethrown so that registration aborts without running fn when the lock cannot be taken.
      throw e;
    }
    try {
      fn.call();
    } finally {
      // release lock
      try {
        // A failed release is only logged, so it cannot replace an exception already thrown by fn.
        lock.release();
      } catch (Exception e) {
        LOG.warn("Could not release Zk lock", e);
      }
    }
  }

  private Void registerJob() throws Exception {

    // The existence check asks for hidden tasks too (hidden=true), so a hidden task with the same
    // id also counts as existing.
    TaskAndTrigger conf = getConf();

    // we need to do this within a lock
    try {
      // check if task is already created
      boolean exists = fusionClient.target(TaskClientResource.class)
          .queryParam("hidden", "true")
          .get(TaskClientResource::getAllEntities)
          .orThrow()
          .stream()
          .anyMatch(task -> task.getId().equals(conf.task.getId()));

      if (!exists) {
        if (getConf().shouldCreate.get()) {
          // The order is create task, link it into the "_shared" group, then attach the job config
          // keyed by the task resource; a RESTError at any step stops the later steps.
          LOG.info("Registering task " + conf.task.getId() + " and its job schedule " + conf.trigger);

          // create the task
          taskClientResource.createEntity(conf.task);
          // make sure the task belongs to the shared group
          linkManager.addLinkIfNotExists(FusionResource.task(conf.task.getId()), FusionResource.group("_shared"), LinkType.IsPartOf);
          // create the task trigger
          FusionResource resource = FusionResource.task(conf.task.getId());
          JobConfig jobConfig = JobConfig.createJobConfig(resource, true, Collections.singletonList(conf.trigger));
          // The job config is stored under the task resource's simple name, wrapping the single
          // trigger in a one-element list.
          jobClientResource.setJobConfig(resource.getSimpleName(), jobConfig);
        } else {
          LOG.info("Not creating task " + conf.task.getId() + " because its condition returned false");
        }
      } else {
        LOG.info("Task '" + conf.task.getId() + "' already exists. Not registering");
      }
    } catch (RESTError restError) {
      // REST failures are wrapped with the task id and trigger, so the caller sees which
      // registration failed.
      throw new Exception("Could not register task " + conf.task.getId() + " and its job schedule " + conf.trigger, restError);
    }

    // Returns null only to satisfy Callable<Void> as used by inLock.
    return null;
  }
}
