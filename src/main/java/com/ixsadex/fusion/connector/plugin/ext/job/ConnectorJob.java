/*
 * Defines the contract for one run of a connector: lifecycle control through StateManager with
 * start and stop parameters, status snapshots, metrics, event handlers and the block ids of the
 * run. Job ids come from randomId, which draws 10 characters at random, so two ids can collide,
 * though rarely.
 */
package com.ixsadex.fusion.connector.plugin.ext.job;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.EventBus;
import com.ixsadex.fusion.connector.plugin.ext.state.StateManager;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The ConnectorJob represents the overall orchestration of a connector
 */
public interface ConnectorJob
    extends StateManager<StartParams, Void, StopParams, Void>
{
  String getId();

  /**
   * The flag is ignored by default, and this behaves exactly like getStatus().
   */
  default ConnectorJobStatus getStatus(final boolean waitForFinish)
  {
    return getStatus();
  }

  ConnectorJobStatus getStatus();

  ConnectorConfig getConnectorConfig();

  MetricRegistry getMetricRegistry();

  void registerEventHandler(EventBus.Handler handler);

  void unRegisterEventHandler(EventBus.Handler handler);

  void clearDataStore();

  boolean finish();

  String getPreviousBlockId();

  String getBlockId();

  /**
   * Implicitly public static final, because it is declared in an interface.
   */
  char[] alphabet = "ABCDEFGHIJKLMNPQRSTUVWXYZ0123456789Oabcdefghijklmnopqrstuvwxyz-_".toCharArray();

  /**
   * Each call builds a new 10-character string, picking each character independently from the
   * first 62 entries of alphabet, which leaves out '-' and '_'.
   */
  static String randomId() {
    int length = 10;
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      // Only the first 62 (alphanumeric) characters are used.
      sb.append(alphabet[ThreadLocalRandom.current().nextInt(62)]);
    }
    return sb.toString();
  }
}
