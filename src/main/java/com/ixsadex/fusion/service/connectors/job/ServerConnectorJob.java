/*
 * Connector job that runs through DefaultConnectorJob but checks its configuration with the config
 * service's run validation and lets finishing happen once. The constructor wraps the injected
 * config and service in a ConfigValidator and hands it to the superclass with the other
 * collaborators; the superclass decides when validate is called. Calls to finish after the first
 * one do nothing.
 */
package com.ixsadex.fusion.service.connectors.job;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugin.api.config.ConfigurationValidator;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugin.ext.EventBus;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.job.DefaultConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.JobHistory;
import com.ixsadex.fusion.connector.plugin.ext.processor.DataProcessor;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorDataStore;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import net.jodah.failsafe.CircuitBreaker;

public class ServerConnectorJob extends DefaultConnectorJob {
  /**
   * Starts false and is set once super.finish has run.
   */
  private final AtomicBoolean finished = new AtomicBoolean();

  @Inject
  public ServerConnectorJob(ConnectorConfig connectorConfig, DataProcessor dataProcessor, ConnectorDataStore dataStore, MetricRegistry metricRegistry, EventBus eventBus, TaskManager taskManager, CircuitBreaker circuitBreaker, ConnectorConfigService configurationService, JobHistory jobHistory) {
    super(connectorConfig, new ConfigValidator(connectorConfig, configurationService), dataProcessor, dataStore, metricRegistry, eventBus, taskManager, circuitBreaker, jobHistory);
  }

  /**
   * Returns true only on the call that runs super.finish; later calls return false and skip it.
   */
  @Override
  public boolean finish() {
    if (!finished.get()) {
      super.finish();
      finished.set(true);
      return true;
    }
    return false;
  }

  public static class ConfigValidator implements ConfigurationValidator {
    private final ConnectorConfig connectorConfig;
    private final ConnectorConfigService configurationService;
    private final List<ValidationError> errors;

    public ConfigValidator(ConnectorConfig connectorConfig, ConnectorConfigService configurationService) {
      this.connectorConfig = connectorConfig;
      this.configurationService = configurationService;
      this.errors = Lists.newArrayList();
    }

    /**
     * Returns the validator's own list, so callers see it emptied and refilled by each later
     * validate call.
     */
    public List<ValidationError> getErrors() {
      return errors;
    }

    public boolean validate() {
      // Cleared first so errors from an earlier run do not linger; on a valid result the list
      // stays empty.
      errors.clear();

      ConnectorConfigValidationResult validationResult = configurationService.validateRun(connectorConfig);

      if (!validationResult.isValid()) {
        errors.addAll(validationResult.getErrors());
        return false;
      }

      return true;
    }
  }
}
