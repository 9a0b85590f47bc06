package com.ixsadex.apollo.startup;

import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.startup.events.DependencyResolutionCompleteEvent;

import java.lang.management.ManagementFactory;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a welcome message the first time startup dependency resolution completes. Bound as an eager
 * singleton, it is subscribed to the event bus like every injected object.
 */
@Singleton
public class WelcomeMessagePrinter {
  private static final Logger log = LoggerFactory.getLogger(WelcomeMessagePrinter.class);

  private boolean printed = false;

  @Subscribe
  public synchronized void onStarted(DependencyResolutionCompleteEvent event) {
    if (printed) {
      return;
    }
    printed = true;
    String version = WelcomeMessagePrinter.class.getPackage().getImplementationVersion();
    long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
    log.info("\n\n"
        + "  ****************************************************\n"
        + "  *  Fusion " + (version != null ? version + " " : "") + "started in " + (uptime / 1000.0) + " s\n"
        + "  *  " + event.getReadyCount() + " components ready\n"
        + "  ****************************************************\n");
  }
}
