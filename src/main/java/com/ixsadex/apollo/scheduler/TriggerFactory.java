/*
 * Turns time-based trigger configuration models into scheduler API Trigger objects. Default holds
 * one factory per configuration class and forwards each config to the factory for its class; the
 * cron factory copies the expression, and the interval factory copies start time, interval and
 * unit.
 */
package com.ixsadex.apollo.scheduler;

import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.common.models.jobs.config.TimeBasedTrigger;
import com.ixsadex.apollo.scheduler.api.Trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * Given a trigger configuration, creates a {@link Trigger}
 *
 * @param <C> The Trigger configuration type
 */
public interface TriggerFactory<C extends TimeBasedTrigger> {

  /**
   * Create a {@link Trigger} for the given config
   */
  Trigger trigger(C config);

  public static class Default implements TriggerFactory<TimeBasedTrigger> {
    /**
     * Raw TriggerFactory values let one map hold factories of different config types; the
     * unchecked call below relies on each key matching its factory's config type.
     */
    private final Map<Class<? extends TimeBasedTrigger>, TriggerFactory> factories = new HashMap<>();
    public Default() {
      factories.put(CronTrigger.class, new CronTriggerFactory());
      factories.put(IntervalTrigger.class, new IntervalTriggerFactory());
    }

    @Override
    public Trigger trigger(TimeBasedTrigger config) {
      // Lookup uses the config's exact runtime class, so only CronTrigger and IntervalTrigger
      // configs themselves resolve to a factory, not their subclasses.
      return factories.get(config.getClass()).trigger(config);
    }
  }

  public static class CronTriggerFactory implements TriggerFactory<CronTrigger> {
    @Override
    public Trigger trigger(CronTrigger config) {
      // The one-argument constructor leaves start and end dates null.
      return new com.ixsadex.apollo.scheduler.api.CronTrigger(config.getExpression());
    }
  }

  public static class IntervalTriggerFactory implements TriggerFactory<IntervalTrigger> {
    @Override
    public Trigger trigger(IntervalTrigger config) {
      // End time is always null, so interval triggers built here carry only a start time.
      return new com.ixsadex.apollo.scheduler.api.IntervalTrigger(config.getStartTime(), null, config.getInterval(),
          repeatUnit(config.getTimeUnit()));
    }

    private com.ixsadex.apollo.scheduler.api.IntervalTrigger.RepeatUnit repeatUnit(IntervalTrigger.RepeatUnit unit) {
      // Converts by name: the config unit's toString, upper-cased, must equal a constant such as
      // MINUTE, otherwise valueOf throws IllegalArgumentException.
      return com.ixsadex.apollo.scheduler.api.IntervalTrigger.RepeatUnit.valueOf(unit.toString().toUpperCase());
    }
  }

}
