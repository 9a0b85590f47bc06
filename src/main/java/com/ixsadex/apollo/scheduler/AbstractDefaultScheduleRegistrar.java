package com.ixsadex.apollo.scheduler;

import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of registrars that make sure default schedules exist. Shortly after startup, one node at a
 * time (a ZooKeeper mutex serializes the nodes) adds the schedules that are not stored yet;
 * existing schedules, possibly changed by users, are left alone.
 */
public abstract class AbstractDefaultScheduleRegistrar {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractDefaultScheduleRegistrar.class);

  private static final String LOCK_ZNODE = "/locks/default-schedules";

  protected final SchedulerStore schedulerStore;
  protected final CuratorComponent curatorComponent;
  protected final ScheduledRunnableComponent scheduledRunnableComponent;

  protected AbstractDefaultScheduleRegistrar(SchedulerStore schedulerStore, CuratorComponent curatorComponent,
                                             ScheduledRunnableComponent scheduledRunnableComponent) {
    this.schedulerStore = schedulerStore;
    this.curatorComponent = curatorComponent;
    this.scheduledRunnableComponent = scheduledRunnableComponent;
  }

  /** The schedules this registrar provides. */
  protected abstract List<Schedule> getSchedulesToRegister();

  protected void init(SchedulerClientResource schedulerClientResource) {
    scheduledRunnableComponent.scheduleOnce(getClass().getName() + ".register",
        () -> registerSchedules(schedulerClientResource), 10, TimeUnit.SECONDS);
  }

  /**
   * Asked of the scheduler service itself: the scheduler keeps adapted schedules as tasks, so the
   * store of the older scheduler never holds them. Only a 404 counts as missing.
   */
  private boolean scheduleExists(SchedulerClientResource schedulerClientResource, String id) throws RESTError {
    try {
      schedulerClientResource.getSchedule(id);
      return true;
    } catch (RESTError e) {
      if (e.getHttpStatus() == 404) {
        return false;
      }
      throw e;
    }
  }

  protected void registerSchedules(SchedulerClientResource schedulerClientResource) {
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
    boolean locked = false;
    try {
      locked = lock.acquire(60, TimeUnit.SECONDS);
      if (!locked) {
        LOG.warn("Could not acquire lock {}, registering schedules without it", LOCK_ZNODE);
      }
      for (Schedule schedule : getSchedulesToRegister()) {
        if (!scheduleExists(schedulerClientResource, schedule.id)) {
          LOG.info("Registering default schedule {}", schedule.id);
          schedulerClientResource.addSchedule(schedule);
        }
      }
    } catch (Throwable e) {
      LOG.error("Could not register default schedules of " + getClass().getSimpleName(), e);
    } finally {
      if (locked) {
        try {
          lock.release();
        } catch (Exception e) {
          LOG.warn("Could not release lock " + LOCK_ZNODE, e);
        }
      }
    }
  }
}
